/*
 * A package-private callback interface that declares one no-argument finish method.
 */
package com.quanonix.functiontest.testcase.screentest;

interface TouchScreenCB{
    void finish();

}
