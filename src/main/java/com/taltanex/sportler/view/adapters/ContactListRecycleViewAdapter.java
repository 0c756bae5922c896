/*
 * Shows a contact picker list in which adapter position 0 is a search header and each later
 * position n shows dataSet entry n - 1. The header's autocomplete field uses the inner
 * ContactSearchAdapter. Its filter builds the suggestions: first an entry made from the typed text
 * as an email, then the unselected contacts whose email, or for non-manual contacts whose display
 * name, contains that text. Choosing a suggestion either marks an existing contact selected or
 * passes it to manualContactAdded. On a manual contact row, the delete button asks for
 * confirmation and then calls manualContactRemoved.
 */
package com.taltanex.sportler.view.adapters;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.taltanex.sportler.R;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.tooling.BitmapTools;
import com.taltanex.sportler.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply what happens when a manual contact is added or removed. This adapter only
 * reads dataSet and flips selection flags on its entries.
 */
public abstract class ContactListRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This same list object is also handed to every ContactSearchAdapter created for the header,
     * both as the ArrayAdapter backing list and as the filter source.
     */
    private final List<ContactEntry> dataSet;
    /**
     * Only position 0 gets this type, as decided in getItemViewType.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int CONTENT_VIEW_TYPE = 1;

    public ContactListRecycleViewAdapter(List<ContactEntry> mDataSet) {
        dataSet = mDataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW_TYPE) {
            // Header with the contact search field
            View contactCardView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.activity_friend_picker_list_header, parent, false);

            return new HeaderViewHolder(contactCardView);
        } else {
            // Init and attach contact_card elements to contact_card view
            View contactCardView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.activity_friend_picker_contact_card, parent, false);

            return new ContactViewHolder(contactCardView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Assigns values for each element of the contact_card view
        if (viewHolder.getItemViewType() == HEADER_VIEW_TYPE) {
            onBindHeaderItemViewHolder(((HeaderViewHolder) viewHolder));
        } else if (viewHolder.getItemViewType() == CONTENT_VIEW_TYPE) {
            // Subtracting one skips the header, so adapter position 3 binds dataSet index 2.
            onBindContentItemViewHolder(((ContactViewHolder) viewHolder), position - 1);
        }
    }

    private void onBindHeaderItemViewHolder(final HeaderViewHolder viewHolder) {
        // A new search adapter is built on every header bind, so its suggestion list starts empty
        // again whenever the header is rebound.
        final ContactSearchAdapter contactSearchAdapter = new ContactSearchAdapter(viewHolder.contactSearchView.getContext(), R.layout.activity_friend_picker_list_search_item, dataSet);

        viewHolder.contactSearchView.setAdapter(contactSearchAdapter);
        viewHolder.contactSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItem returns null for an index outside the current suggestions, hence the
                // check.
                ContactEntry contactEntry = contactSearchAdapter.getItem(position);

                if (contactEntry != null) {
                    addContact(contactEntry, viewHolder);
                }
            }
        });

        viewHolder.contactSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done takes suggestion 0, which after any non-null filter pass is the entry built
                // from the typed text, not the best-matching existing contact.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    ContactListRecycleViewAdapter.this.hideKeyboard(textView);

                    if (contactSearchAdapter.getCount() > 0) {
                        ContactEntry contactEntry = contactSearchAdapter.getItem(0);

                        if (contactEntry != null) {
                            addContact(contactEntry, viewHolder);
                        }
                    }

                    // Returning true consumes the Done action so the default editor handling does
                    // not also run.
                    return true;
                }

                return false;
            }
        });

        viewHolder.contactSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean focused) {
                // addContact moves focus to the header layout, which lands here and closes the
                // keyboard after a pick.
                if (focused == false) {
                    ContactListRecycleViewAdapter.this.hideKeyboard(view);

                }
            }
        });
    }

    private void addContact(ContactEntry contactEntry, HeaderViewHolder viewHolder) {
        // Only entries with a non-empty local id count as existing contacts, and they are just
        // marked selected. Any other entry, such as the one the filter builds from typed text,
        // goes to the subclass as a manual contact.
        if (contactEntry.getLocalId() != null && contactEntry.getLocalId().isEmpty() == false) {
            // Existing contact, just select item
            contactEntry.setSelected(true, false);
        } else {
            // manual added contact
            manualContactAdded(contactEntry);
        }

        // Clearing the text and moving focus to the header layout removes focus from the search
        // field, which fires its focus listener and hides the keyboard.
        viewHolder.contactSearchView.setText("");
        viewHolder.listHeaderLayout.requestFocus();
    }

    /**
     * Called with an entry that has no local id. Storing it, and updating the list if wanted, is
     * up to the subclass.
     */
    public abstract void manualContactAdded(ContactEntry contactEntry);

    public abstract void manualContactRemoved(ContactEntry contactEntry);

    private void onBindContentItemViewHolder(final ContactViewHolder viewHolder, int position) {
        // Assigns values for each element of the contact_card view
        final ContactEntry contactEntry = dataSet.get(position);

        // A photo still loading for this recycled view would replace the image set below.
        Picasso.with(viewHolder.contactImage.getContext()).cancelRequest(viewHolder.contactImage);
        // Without a photo id the placeholder icon is converted to a bitmap and shown.
        if (contactEntry.getPhotoId() == null || contactEntry.getPhotoId().isEmpty()) {
            Bitmap bitmap = BitmapTools.getBitmap(
                    ContextCompat.getDrawable(viewHolder.contactImage.getContext(), R.drawable.ic_no_account_image_48dp)
            );
            viewHolder.contactImage.setImageBitmap(bitmap);
        } else {
            if (contactEntry.getIsManual() == false) {
                Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.parseLong(contactEntry.getPhotoId()));
                try {
                    viewHolder.contactImage.setImageURI(contactPhotoUri);
                } catch (IllegalArgumentException ex) {
                    // A failed image load is reported to Crashlytics and binding goes on with the
                    // remaining fields.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            } else {
                // For manual contacts the photo id is passed to Picasso as a path or URL, and
                // fit() scales the result to the view's size.
                Picasso.with(viewHolder.contactImage.getContext())
                        .load(contactEntry.getPhotoId())
                        .fit()
                        .into(viewHolder.contactImage);
            }
        }

        // Each visibility is set in both directions because holders are recycled and may still
        // show a previous contact's state.
        viewHolder.selectedMarker.setVisibility(contactEntry.getIsSelected() ? View.VISIBLE : View.GONE);

        // A contact with no display name shows its email in the name slot and hides the separate
        // email line.
        if (contactEntry.getDisplayName() == null || contactEntry.getDisplayName().isEmpty()) {
            viewHolder.nameTextView.setText(contactEntry.getEmail());
            viewHolder.emailTextView.setVisibility(View.GONE);
        } else {
            viewHolder.nameTextView.setText(contactEntry.getDisplayName());
            viewHolder.emailTextView.setText(contactEntry.getEmail());
            viewHolder.emailTextView.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on every bind so that it toggles the entry now shown in this
        // holder.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                contactEntry.setSelected(contactEntry.getIsSelected() == false, false);
            }
        });

        viewHolder.sportlerUserMarker.setVisibility(contactEntry.getIsSportlerUser() ? View.VISIBLE : View.GONE);
        // Only manual contacts can be removed here, so only they show the delete button.
        viewHolder.deleteManualContactButton.setVisibility(contactEntry.getIsManual() ? View.VISIBLE : View.GONE);

        viewHolder.deleteManualContactButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
                // With cancelling disabled, the dialog can only be closed with one of its two
                // buttons.
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitle(R.string.friends_picker_remove_manual_contact_header);

                dialogBuilder.setPositiveButton(R.string.friends_picker_remove_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        // Removal from the list is left to the subclass.
                        manualContactRemoved(contactEntry);
                        dialogInterface.dismiss();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.friends_picker_remove_dialog_negative_button, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                dialogBuilder.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so an empty dataSet still yields a count of 1.
        return dataSet.size() + 1;
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout listHeaderLayout;
        private final AutoCompleteTextView contactSearchView;

        HeaderViewHolder(View contactCardView) {
            super(contactCardView);

            this.listHeaderLayout = contactCardView.findViewById(R.id.listHeaderLayout);
            this.contactSearchView = contactCardView.findViewById(R.id.contactSearchView);
        }
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView contactImage;
        private final View selectedMarker;
        private final TextView nameTextView;
        private final TextView emailTextView;
        private final ImageView sportlerUserMarker;
        private final ImageView deleteManualContactButton;

        ContactViewHolder(View contactCardView) {
            super(contactCardView);
            this.contactImage = contactCardView.findViewById(R.id.contactImage);
            this.selectedMarker = contactCardView.findViewById(R.id.selectedMarker);
            this.nameTextView = contactCardView.findViewById(R.id.contactName);
            this.emailTextView = contactCardView.findViewById(R.id.contactEmailAddress);
            this.sportlerUserMarker = contactCardView.findViewById(R.id.sportlerUserMarker);
            this.deleteManualContactButton = contactCardView.findViewById(R.id.removeManualContactButton);
        }
    }

    /**
     * Closes the soft keyboard of the window that holds the given view, using that view's window
     * token.
     */
    public void hideKeyboard(View view)
    {
        InputMethodManager inputMethodManager =(InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_VIEW_TYPE;
        } else {
            return CONTENT_VIEW_TYPE;
        }
    }

    /**
     * getCount and getItem read suggestionContacts rather than the backing list, so the dropdown
     * shows only what the last filter pass published.
     */
    private class ContactSearchAdapter extends ArrayAdapter<ContactEntry> implements Filterable {
        private final int layoutResourceId;
        private final List<ContactEntry> allContacts;
        /**
         * Empty until the first filter pass publishes results, so before any typing the dropdown
         * has zero items.
         */
        private final List<ContactEntry> suggestionContacts = new ArrayList<>();

        public ContactSearchAdapter(Context context, int itemLayoutResourceId, List<ContactEntry> searchDataSet)
        {
            super(context, itemLayoutResourceId, searchDataSet);

            allContacts = searchDataSet;
            layoutResourceId = itemLayoutResourceId;
        }

        @Override public int getCount() {
            return suggestionContacts.size();
        }

        @Override public ContactEntry getItem(int index) {
            if (index >= 0 && suggestionContacts.size() > index) {
                return suggestionContacts.get(index);
            } else {
                return null;
            }
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, and convertView is not reused.
            View view = ((LayoutInflater)parent.getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResourceId, parent, false);

            TextView newContact = view.findViewById(R.id.newContact);
            TextView contactName = view.findViewById(R.id.contactName);
            TextView contactEmail = view.findViewById(R.id.contactEmail);
            ImageView contactImage = view.findViewById(R.id.contactImage);
            ImageView newContactImage = view.findViewById(R.id.newContactImage);

            ContactEntry contactEntry = suggestionContacts.get(position);

            // Row 0 is always the entry the filter built from the typed text. It is shown as the
            // new-contact prefix plus that email, with the new-contact icon in place of the name,
            // email and photo.
            if (position == 0) {
                String newContactPrefix = view.getResources().getString(R.string.activity_friends_picker_contact_search_new_contact_prefix);

                newContact.setVisibility(View.VISIBLE);
                newContact.setText(newContactPrefix + contactEntry.getEmail());
                newContactImage.setVisibility(View.VISIBLE);
                contactEmail.setVisibility(View.GONE);
                contactName.setVisibility(View.GONE);
                contactImage.setVisibility(View.GONE);
            } else {
                contactName.setText(contactEntry.getDisplayName());
                contactEmail.setText(contactEntry.getEmail());

                if (contactEntry.getPhotoId() != null && contactEntry.getPhotoId().isEmpty() == false) {
                    if (contactEntry.getIsManual() == false) {
                        contactImage.setImageURI(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.parseLong(contactEntry.getPhotoId())));
                    } else {
                        // In the dropdown, a manual contact's photo id is parsed directly as a
                        // URI, while other contacts get the numeric data-row lookup.
                        contactImage.setImageURI(Uri.parse(contactEntry.getPhotoId()));
                    }
                } else {
                    Bitmap bitmap = BitmapTools.getBitmap(ContextCompat.getDrawable(contactImage.getContext(), R.drawable.ic_no_account_image_48dp));
                    contactImage.setImageBitmap(bitmap);
                }
            }

            return view;
        }

        @Override public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint returns results whose values are null, so publishResults
                    // keeps the previous suggestions and only notifies.
                    if(constraint != null) {
                        final List<ContactEntry> newSuggestions = new ArrayList<>();

                        String contactEmail = constraint.toString();

                        if (contactEmail.contains("@") == false) {
                            // Input has no domain yet, add @gmail.com as default email suffix
                            contactEmail = contactEmail.trim() + "@gmail.com";

                            ContactEntry newManualContact = new ContactEntry(null, null, null, contactEmail);
                            newSuggestions.add(newManualContact);
                        } else {
                            // Input already contains a domain
                            contactEmail = contactEmail.trim();

                            ContactEntry newManualContact = new ContactEntry(null, null, null, contactEmail);
                            newSuggestions.add(newManualContact);
                        }

                        // Matching uses the untrimmed constraint and ignores case. Selected
                        // contacts are skipped, and each contact is added at most once, because
                        // the display-name test runs only when the email does not match.
                        for (ContactEntry contact : allContacts) {
                            if (contact.getIsSelected() == false) {
                                if (contact.getEmail().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                    newSuggestions.add(contact);
                                } else {
                                    // Manual contacts are matched by email alone.
                                    if (contact.getIsManual() == false && contact.getDisplayName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                        newSuggestions.add(contact);
                                    }
                                }
                            }
                        }

                        FilterResults filterResults = new FilterResults();
                        // The results carry a new list. publishResults copies it into the list
                        // that the adapter reads and calls notifyDataSetChanged.
                        filterResults.values = newSuggestions;
                        filterResults.count = newSuggestions.size();
                        return filterResults;
                    } else {
                        return new FilterResults();
                    }
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // The contents of the shared suggestion list are replaced in place, because
                    // getCount and getItem read that list.
                    if (results != null && results.values != null) {
                        suggestionContacts.clear();
                        suggestionContacts.addAll((List<ContactEntry>) results.values);
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }
}
