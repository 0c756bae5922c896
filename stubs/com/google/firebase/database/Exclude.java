/* Stand-in for Firebase Realtime Database (not served): marks a bean getter, setter or field
 * that the in-process database must neither write nor read. */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Kept at run time, because the bean mapper looks for it through reflection.
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
