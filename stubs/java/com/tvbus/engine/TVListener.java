/*
 * Stand-in for the TVBus engine's listener (com.tvbus.engine, not served here): the events that
 * TVCore reports, each with its text.
 */
package com.tvbus.engine;

public interface TVListener {
    void onInited(String info);

    void onStart(String info);

    void onPrepared(String info);

    void onInfo(String info);

    void onStop(String info);

    void onQuit(String info);
}
