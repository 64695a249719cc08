// Stand-in for the maker's citizens mod com.obnerel.tycooncitizens.api.CitizenActivity: what a citizen's day has it do.
package com.obnerel.tycooncitizens.api;

/** The part of a citizen's day. */
public enum CitizenActivity {
    /** Daytime at its work place. */
    WORK,
    /** Daytime without a work place. */
    IDLE,
    /** Night. */
    SLEEP
}
