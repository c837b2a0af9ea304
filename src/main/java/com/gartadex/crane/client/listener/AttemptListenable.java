/*
 * Lets attempt listeners be registered with a component that runs attempts.
 */
package com.gartadex.crane.client.listener;

public interface AttemptListenable {

    public void registerAttemptListener(GenericAttemptListener readListener);

}
