/*
 * Lets components exempt request paths from authentication and read the context name.
 */
package com.valsaria.chariot.http;

public interface IChariotServletContext {

    public void addUnsecurePath(String path);

    public void addUnsecurePathPrefix(String path);

    public String getName();
}
