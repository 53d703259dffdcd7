package com.quavania.pluginsystem;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Runs a call of the game's scripts on a thread of its own, as the game does, while the UI thread
 * runs what that call posts to it.
 */
public class GameThread
{
	public static <T> T call(Callable<T> call) throws Exception
	{
		// The task keeps any exception from the call. get() rethrows it wrapped in
		// ExecutionException.
		FutureTask<T> task = new FutureTask<T>(call);
		Thread game = new Thread(task, "game");
		game.start();
		while (game.isAlive())
		{
			// Polls every 5 ms so this thread can run the main looper while the game thread waits.
			game.join(5);
			// Waiting means the call posted its work to the UI thread and waits for it to be done.
			if (game.getState() == Thread.State.WAITING)
				shadowOf(Looper.getMainLooper()).idle();
		}
		// Runs what the call posted just before it ended.
		shadowOf(Looper.getMainLooper()).idle();
		return task.get();
	}

	/** Lets the UI thread run what other threads post to it until done holds, for at most five seconds. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException
	{
		// Gives up silently after 5000 ms. Callers assert afterwards.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
	}
}
