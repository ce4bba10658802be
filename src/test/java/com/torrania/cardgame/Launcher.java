/*
 * Runs the offline program without a test build: starts the loopback game server, runs the
 * StartScreen class through JUnitCore, stops the server once that returns, prints each failure's
 * trace and exits with 0 only if every test passed.
 */
package com.torrania.cardgame;

import com.torrania.cardgame.server.GameServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the program: the game server stand-in on loopback, then Robolectric stands for the device
 * and StartScreen launches SRActivity the way the launcher does. Not a test (surefire does not
 * pick it up).
 */
public final class Launcher {
    public static void main(String[] args) throws Exception {
        GameServer server = GameServer.launch();
        Result result = JUnitCore.runClasses(StartScreen.class);
        server.stop();
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
