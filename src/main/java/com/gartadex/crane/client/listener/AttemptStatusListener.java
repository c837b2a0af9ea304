/*
 * Listener told when an attempt identifier starts and stops running.
 */
package com.gartadex.crane.client.listener;

public interface AttemptStatusListener extends GenericAttemptListener {

    public void addRunningAttempt(String attempt);

    public void removeRunningAttempt(String attempt);

}
