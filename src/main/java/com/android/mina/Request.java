/*
 * Generic request envelope: an integer method code, a token and a payload of type T, each with a
 * getter and setter.
 */
package com.android.mina;

public class Request<T> {
    private int method;
    private String token;
    private T object;

    public int getMethod() { return method; }
    public void setMethod(int method) { this.method = method; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public T getObject() { return object; }
    public void setObject(T object) { this.object = object; }
}
