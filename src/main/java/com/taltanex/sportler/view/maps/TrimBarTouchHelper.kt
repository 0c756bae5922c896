/*
 * Tracks drags of the left and right trim handles. Each handle's selector view follows the finger,
 * and its delete marker is placed so it stops at a screen inset or at a minimum gap from the other
 * bar. A drag runs ActionDown, repeated ActionMove, then ActionUp for one side, while onLeftTouch
 * or onRightTouch refreshes uiXPosition, which every position predicate reads. ActionDown sets the
 * side flag that zoomIn checks: zoomIn slides the other side one display width off screen and
 * widens the drag limit to the inset, and zoomOut restores both. Both sides share the
 * saved-position fields, so only one zoom is held at a time.
 */
package com.taltanex.sportler.view.maps

import android.content.res.Resources
import android.view.View

import com.taltanex.sportler.R
import com.taltanex.sportler.tooling.UITools

internal class TrimBarTouchHelper(private val trimBarLayout: View) {

    private val deleteMarkerLeft: View = trimBarLayout.findViewById(R.id.deleted_marker_left)
    private val deleteMarkerRight: View = trimBarLayout.findViewById(R.id.deleted_marker_right)

    private val trimBarLeft: View = trimBarLayout.findViewById(R.id.trim_bar_left)
    private val trimBarRight: View = trimBarLayout.findViewById(R.id.trim_bar_right)

    private val trimBarTouchScalingY = 1.3f
    private val trimBarMinDistanceInDP = 20F
    private val trimBarWidth: Float = trimBarLayout.resources.getDimension(R.dimen.trim_bar_width)

    private val dragBorderInDP = 15F

    /**
     * Width of the whole display from system metrics, not of trimBarLayout, so shifting by it
     * moves a view fully off screen.
     */
    private val displayWidth: Float = Resources.getSystem().displayMetrics.widthPixels.toFloat()

    private val zoomAnimationDuration = 300L

    /**
     * Drag limits inset 15dp from each display edge; for example, at density 3 on a 1080px display
     * they are 45px and 1035px.
     */
    val screenMinUIxPosition: Float = UITools.convertDpToPx(trimBarLayout.context, dragBorderInDP)
    val screenMaxUIxPosition: Float = Resources.getSystem().displayMetrics.widthPixels.toFloat() - UITools.convertDpToPx(trimBarLayout.context, dragBorderInDP)

    /**
     * Lower limit for the right handle, set on right ActionDown; zoomIn swaps in
     * screenMinUIxPosition and zoomOut puts the saved value back.
     */
    var localMinUIxPosition = 0f

    /**
     * Upper limit for the left handle, set on left ActionDown and swapped the same way by zoomIn
     * and zoomOut.
     */
    var localMaxUIxPosition = 0f

    /**
     * Screen x of the edge being dragged, written by onLeftTouch or onRightTouch; the move
     * branches and predicates compare it with the limits.
     */
    var uiXPosition = 0F

    /**
     * Selector x minus raw finger x at ActionDown; adding it to later raw x values keeps the
     * grabbed point under the finger instead of jumping the selector's left edge to it.
     */
    private var startOfTouchXPosition = 0F


    /**
     * Saved by zoomIn for zoomOut to restore; -1 until the first zoom.
     */
    private var lastSelectorXPosition = -1f
    private var lastDeleteMarkerXPosition = -1f

    /**
     * Which side started the current zoom; zoomOut acts only when one is set and clears it.
     */
    private var wasZoomedUsingLeft = false
    private var wasZoomedUsingRight = false
    private var lastMaxUIxPosition = 0f
    private var lastMinUIxPosition = 0f


    /**
     * True from ActionDown to ActionUp of that side; zoomIn does nothing when neither is set.
     */
    private var isWorkingWithLeft = false
    private var isWorkingWithRight = false


    fun onLeftTouch() {
        val leftLayoutLocation = UITools.getLocationOnScreen(trimBarLeft)
        // For the left bar the relevant edge is its right one: screen x plus width.
        uiXPosition = leftLayoutLocation.x.toFloat() + trimBarLeft.width
    }

    fun onRightTouch() {
        val rightLayoutLocation = UITools.getLocationOnScreen(trimBarRight)
        uiXPosition = rightLayoutLocation.x.toFloat()
    }

    fun onLeftActionDown(selectorView: View, rawXPosition: Float) {
        isWorkingWithLeft = true
        trimBarLeft.scaleY = trimBarTouchScalingY
        startOfTouchXPosition = selectorView.x - rawXPosition

        val rightLayoutLocation = UITools.getLocationOnScreen(trimBarRight)
        // Keeps the left handle at least 20dp short of the right bar's left edge.
        localMaxUIxPosition = rightLayoutLocation.x.toFloat() - UITools.convertDpToPx(trimBarLayout.context, trimBarMinDistanceInDP)
    }

    fun onRightActionDown(selectorView: View, rawXPosition: Float) {
        isWorkingWithRight = true
        trimBarRight.scaleY = trimBarTouchScalingY
        startOfTouchXPosition = selectorView.x - rawXPosition

        val leftLayoutLocation = UITools.getLocationOnScreen(trimBarLeft)
        localMinUIxPosition = leftLayoutLocation.x.toFloat() + trimBarLeft.width + UITools.convertDpToPx(selectorView.context, trimBarMinDistanceInDP)
    }

    fun onLeftActionUp(selectorView: View) {
        isWorkingWithLeft = false
        trimBarLeft.scaleY = 1f
        // A release at or past the inset snaps the marker's right edge onto it; the selector is
        // then centred half a bar width left of that edge.
        if (uiXPosition <= screenMinUIxPosition) {
            deleteMarkerLeft.x = screenMinUIxPosition - deleteMarkerLeft.width
        }
        selectorView.x = deleteMarkerLeft.x + deleteMarkerLeft.width - selectorView.width / 2f - trimBarWidth / 2f
    }

    fun onRightActionUp(selectorView: View) {
        isWorkingWithRight = false
        trimBarRight.scaleY = 1f
        // A release at or past the right inset snaps the marker to it; the selector is centred
        // half a bar width right of the marker's left edge.
        if (rightDidNotMovePastMinSize()) {
            deleteMarkerRight.x = screenMaxUIxPosition
        }
        selectorView.x = deleteMarkerRight.x - selectorView.width / 2f + trimBarWidth / 2f
    }

    fun onLeftActionMove(selectorView: View, rawXPosition: Float) {
        // The first true case wins. With inset 45 and localMax 600, uiXPosition 300 follows the
        // finger, 30 pins the marker's right edge at 45 and 650 pins it at 600; the selector
        // follows the finger in every case.
        when {
            // Puts the marker's right edge at the selector's centre plus half a bar width.
            leftMovedPastRightSelector() -> deleteMarkerLeft.x = rawXPosition - deleteMarkerLeft.width + selectorView.width / 2 + trimBarWidth / 2 + startOfTouchXPosition
            leftDidNotMovePastMinSize() -> {
                deleteMarkerLeft.x = screenMinUIxPosition - deleteMarkerLeft.width
            }
            leftDidNotMovePastRightMarker() -> {
                deleteMarkerLeft.x = localMaxUIxPosition - deleteMarkerLeft.width
            }
        }
        selectorView.x = rawXPosition + startOfTouchXPosition
    }

    fun onRightActionMove(selectorView: View, rawXPosition: Float, trimBarSelectorLeftWidth: Float) {
        when {
            // Puts the marker's left edge at the selector's x plus half the passed left selector
            // width, minus half a bar width.
            rightMovedPastRightSelector() -> deleteMarkerRight.x = rawXPosition + trimBarSelectorLeftWidth / 2 - trimBarWidth / 2 + startOfTouchXPosition
            rightDidNotMovePastMinSize() -> {
                deleteMarkerRight.x = screenMaxUIxPosition
            }
            rightDidNotMovePastLeftMarker() -> {
                deleteMarkerRight.x = localMinUIxPosition
            }
        }
        selectorView.x = rawXPosition + startOfTouchXPosition
    }

    // Slides the opposite selector and marker off screen by one display width and remembers their positions
    fun zoomIn(trimBarSelectorLeft: View, trimBarSelectorRight: View) {
        if (isWorkingWithLeft) {
            wasZoomedUsingLeft = true
            lastSelectorXPosition = trimBarSelectorRight.x
            trimBarSelectorRight.animate().x(lastSelectorXPosition + displayWidth).setDuration(zoomAnimationDuration).start()
            lastDeleteMarkerXPosition = deleteMarkerRight.x
            deleteMarkerRight.animate().x(lastDeleteMarkerXPosition + displayWidth).setDuration(zoomAnimationDuration).start()

            lastMaxUIxPosition = localMaxUIxPosition
            // The right bar is now off screen, so the left handle may travel to the screen inset.
            localMaxUIxPosition = screenMaxUIxPosition
        } else if (isWorkingWithRight) {
            wasZoomedUsingRight = true
            lastSelectorXPosition = trimBarSelectorLeft.x
            trimBarSelectorLeft.animate().x(lastSelectorXPosition - displayWidth).setDuration(zoomAnimationDuration).start()
            lastDeleteMarkerXPosition = deleteMarkerLeft.x
            deleteMarkerLeft.animate().x(lastDeleteMarkerXPosition - displayWidth).setDuration(zoomAnimationDuration).start()

            lastMinUIxPosition = localMinUIxPosition
            localMinUIxPosition = screenMinUIxPosition
        }
    }

    /**
     * Restores the other side to the positions zoomIn saved, restores its limit, and animates the
     * dragged side's selector and marker to uiXLocation shifted right by a fixed dp amount.
     */
    fun zoomOut(trimBarSelectorLeft: View, trimBarSelectorRight: View, uiXLocation: Float) {
        if (wasZoomedUsingLeft) {
            trimBarSelectorRight.animate().x(lastSelectorXPosition).setDuration(zoomAnimationDuration).start()
            deleteMarkerRight.animate().x(lastDeleteMarkerXPosition).setDuration(zoomAnimationDuration).start()

            wasZoomedUsingLeft = false
            localMaxUIxPosition = lastMaxUIxPosition

            val newPositionX = uiXLocation + UITools.convertDpToPx(trimBarSelectorLeft.context, 10F)
            trimBarSelectorLeft.animate().x(newPositionX - trimBarSelectorLeft.width / 2f).setDuration(zoomAnimationDuration).start()
            deleteMarkerLeft.animate().x(newPositionX - deleteMarkerLeft.width + (trimBarLeft.width / 2)).setDuration(zoomAnimationDuration).start()
        } else if (wasZoomedUsingRight) {
            trimBarSelectorLeft.animate().x(lastSelectorXPosition).setDuration(zoomAnimationDuration).start()
            deleteMarkerLeft.animate().x(lastDeleteMarkerXPosition).setDuration(zoomAnimationDuration).start()

            wasZoomedUsingRight = false
            localMinUIxPosition = lastMinUIxPosition

            val newPositionX = uiXLocation + UITools.convertDpToPx(trimBarSelectorLeft.context, 15F)
            trimBarSelectorRight.animate().x(newPositionX - (trimBarSelectorRight.width  / 2 ) + (trimBarRight.width / 2)).setDuration(zoomAnimationDuration).start()
            deleteMarkerRight.animate().x(newPositionX).setDuration(zoomAnimationDuration).start()
        }
    }

    /**
     * Open range between the inset and the gap limit, in which the left marker tracks the finger.
     */
    fun leftMovedPastRightSelector(): Boolean {
        return (uiXPosition > screenMinUIxPosition && uiXPosition < localMaxUIxPosition)
    }

    fun leftDidNotMovePastMinSize(): Boolean {
        return (uiXPosition <= screenMinUIxPosition)
    }

    fun leftDidNotMovePastRightMarker(): Boolean {
        return (uiXPosition >= localMaxUIxPosition)
    }

    /**
     * Right-side counterpart: the open range between localMinUIxPosition and the right inset.
     */
    fun rightMovedPastRightSelector(): Boolean {
        return (uiXPosition > localMinUIxPosition && uiXPosition < screenMaxUIxPosition)
    }

    fun rightDidNotMovePastMinSize(): Boolean {
        return (uiXPosition >= screenMaxUIxPosition)
    }

    fun rightDidNotMovePastLeftMarker(): Boolean {
        return (uiXPosition <= localMinUIxPosition)
    }

}
