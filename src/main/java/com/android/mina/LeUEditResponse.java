/*
 * A reply type that adds nothing to the common status, extra and token fields.
 */
package com.android.mina;

public class LeUEditResponse extends Response {
}
