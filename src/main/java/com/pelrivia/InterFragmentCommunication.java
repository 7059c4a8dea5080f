/*
 * Lets a caller ask whether an implementer currently holds child fragments.
 */
package com.pelrivia;

public interface InterFragmentCommunication {
    public boolean hasChildFragments();
}
