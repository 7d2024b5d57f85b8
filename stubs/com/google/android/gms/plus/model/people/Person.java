/*
 * Stand-in for Google Play services' Person: a Google+ person.
 */
package com.google.android.gms.plus.model.people;

public class Person {

    public static class Name {
        private final String mFormatted;

        public Name(String formatted) {
            mFormatted = formatted;
        }

        public String getFormatted() {
            return mFormatted;
        }
    }

    private final String mId;
    private final String mDisplayName;
    private final Name mName;

    /** name may be null: a person with no structured name. */
    public Person(String id, String displayName, Name name) {
        mId = id;
        mDisplayName = displayName;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Name getName() {
        return mName;
    }

    public String getNickname() {
        // Always null in this stub, while a Google+ Person gives the person's nickname when one is
        // set.
        return null;
    }
}
