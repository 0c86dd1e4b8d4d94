/*
 * Declares one callback, handleError, that takes no arguments and returns nothing.
 */
package com.mibevo.ems.infra;

public interface IErrorListener {

    public void handleError();
}
