/*
 * Bean for a payment reply: an int status, an order string and free extra text, each with a plain
 * getter and setter.
 */
package net800t.paycenter;

public class Payment {
    private int status;
    private String orderString;
    private String extra;

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public String getOrderString() { return orderString; }
    public void setOrderString(String orderString) { this.orderString = orderString; }

    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }
}
