/*
 * Holds the string name of one custom permission in a nested permission class.
 */
package com.quanonix.rti;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String PERMISSION="com.quanonix.functiontest.testcase.keytest.ResumeReceiver.PERMISSION";
    }

}
