/*
 * Mutable record of metered usage: when metering stopped and last sent an event, the unit and
 * amount totals, a month, error text, a running flag and a subscription status string. It has
 * plain getters and setters with no checks or derived values.
 */
package com.valsaria.chariot.api.model.license;

public class UsageMeterInfo {
    /**
     * Both timestamps are longs and start at 0 in the default constructor.
     */
    private long stoppedOn;
    private long lastMeteredEventSent;
    private int totalUnits;
    /**
     * Held as an int, so only whole numbers within the int range fit.
     */
    private int totalAmountDue;
    private int currentMonth;
    private String errorMessage;
    private boolean running;
    private String subscriptionStatus;

    /**
     * Sets each field to zero or null; running is not assigned here and stays false by Java
     * default.
     */
    public UsageMeterInfo() {
        this.stoppedOn = 0;
        this.lastMeteredEventSent = 0;
        this.totalUnits = 0;
        this.totalAmountDue = 0;
        this.currentMonth = 0;
        this.errorMessage = null;
        this.subscriptionStatus = null;
    }

    /**
     * totalUnits and totalAmountDue are not parameters and stay 0 here, so callers set them
     * afterwards through their setters when needed.
     */
    public UsageMeterInfo(long stoppedOn, long lastMeteredEventSent, int currentMonth, String errorMessage, boolean running, String subscriptionStatus) {
        this.stoppedOn = stoppedOn;
        this.lastMeteredEventSent = lastMeteredEventSent;
        this.currentMonth = currentMonth;
        this.errorMessage = errorMessage;
        this.running = running;
        this.subscriptionStatus = subscriptionStatus;
    }

    public long getStoppedOn() {
        return stoppedOn;
    }

    public void setStoppedOn(long stoppedOn) {
        this.stoppedOn = stoppedOn;
    }

    public long getLastMeteredEventSent() {
        return lastMeteredEventSent;
    }

    public void setLastMeteredEventSent(long lastMeteredEventSent) {
        this.lastMeteredEventSent = lastMeteredEventSent;
    }

    public int getTotalUnits() {
        return totalUnits;
    }

    public void setTotalUnits(int totalUnits) {
        this.totalUnits = totalUnits;
    }

    public int getCurrentMonth() {
        return currentMonth;
    }

    public void setCurrentMonth(int currentMonth) {
        this.currentMonth = currentMonth;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public int getTotalAmountDue() {
        return totalAmountDue;
    }

    public void setTotalAmountDue(int totalAmountDue) {
        this.totalAmountDue = totalAmountDue;
    }
}
