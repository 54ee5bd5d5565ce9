/*
 * Runs posted messages on one daemon thread in posting order: post and resumeQueue wake the
 * thread, which waits while suspended or empty, takes the oldest message under the lock and
 * handles it outside the lock.
 */
import java.util.Vector;

/**
 * A thread that runs posted messages one after another, in the order posted. While suspended,
 * messages wait in the queue.
 */
public abstract class MessageQueue implements Runnable {
	Vector queue = new Vector();
	boolean suspended;

	abstract void handleMessage(int type, Object source, Object context);

	public final void startQueue() {
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public final synchronized void suspendQueue() {
		suspended = true;
	}

	public final synchronized void resumeQueue() {
		suspended = false;
		notifyAll();
	}

	public final synchronized void post(int type, Object source, Object context) {
		queue.addElement(new Object[] {new Integer(type), source, context});
		notifyAll();
	}

	public final void run() {
		while (true) {
			Object[] message;
			synchronized (this) {
				// A loop rather than an if, because notifyAll from post also wakes the thread
				// while it is suspended.
				while (suspended || queue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						// An interrupt ends the thread, and messages still queued are never
						// handled.
						return;
					}
				}
				message = (Object[]) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			try {
				handleMessage(((Integer) message[0]).intValue(), message[1], message[2]);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
