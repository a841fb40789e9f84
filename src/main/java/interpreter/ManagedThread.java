package interpreter;

import funcs.LeftSubtask;
import funcs.RightSubtask;
import java.util.HashSet;

/**
 * With scheduling on, only the thread in current gets past awaitTurn; the others spin and yield.
 */
public abstract class ManagedThread extends Thread
{	
	/** If false, schedule() is a no-op. */
	private static boolean schedulingEnabled=false;
	/** The thread currently allowed to execute. */
	private static volatile ManagedThread current;
	/** Mutex to enforce that scheduling operations don't overlap. */
	private static Object lock=new Object();
	/** Set of threads waiting to execute. */
	private static HashSet threads=new HashSet();
	
	// -- Static methods --
	/** Turns on scheduler mode. */
	static void enableScheduling() {schedulingEnabled=true;}
	/** Clears all scheduler state. Used at interpreter startup. */
	static void initScheduling()
	{
		if(schedulingEnabled)
		{
			// Must be called from a ManagedThread, or this cast throws.
			current=(ManagedThread)Thread.currentThread();
			threads.clear();
			threads.add(current);
		}
		else
		{
			current=null;
			threads.clear();
		}
	}
	
	/** If scheduling is enabled, waits until allowed to execute.
	 * Returns at once when nested. */
	final void awaitTurn()
	{
		// Nested calls return at once without waiting.
		if(schedulingEnabled && nestLevel==0)
		{
			assert(Thread.currentThread()==this);
			// Busy-waits with yield rather than blocking.
			while(current!=this)
				Thread.yield();
		}
	}
	
	/** If scheduling is turned on, with 1/2 probability
	 * gives up execution to another thread. */
	final void maybeYield()
	{
		if(schedulingEnabled && nestLevel<=1)
		{
			assert(current==this);
			// Coin toss; pickNext may pick this same thread again.
			if(Interpreter.current().random.nextInt(2)==0)
				pickNext();
		}
	}
	
	/** Picks a new thread to execute using a coin toss. */
	private static void pickNext()
	{
		synchronized(lock)
		{
			// An empty set leaves no thread current; the next register call fills the slot.
			if(threads.isEmpty())
				current=null;
			else
			{
				Object[] choices=threads.toArray();
				current=(ManagedThread)choices[
					Interpreter.current().random.nextInt(choices.length)];
			}
		}
	}
	
	/** Marks thread as executable. */
	private static void register(ManagedThread thread)
	{
		if(schedulingEnabled)
		{
			synchronized(lock)
			{
				if(current==null)
					current=thread;	
				threads.add(thread);
			}
		}
	}

	/** Marks thread as no longer executable. */
	private void unregister(ManagedThread thread)
	{
		if(schedulingEnabled)
		{
			synchronized(lock)
			{
				threads.remove(thread);
				// When the running thread leaves, another is chosen so the waiting threads can
				// proceed.
				if(current==thread)
					pickNext();
			}
		}
	}
	
	/** Returns the ManagedThread currently running, i.e.
	 * <code>(ManagedThread)Thread.currentThread()</code>. */
	public static ManagedThread getCurrent()
	{
		return (ManagedThread)Thread.currentThread();
	}
	
	ManagedThread() {this(null);}

	public ManagedThread(ManagedThread parent)
	{
		this.parent=parent;
		// Incremented here in the child's constructor and decremented in awaitResult after the
		// join.
		if(this.parent!=null)
			this.parent.childCount++;
		clock=new VectorClock();
		clock.increment(this);
	}
	
	/**
	 * Registration happens inside run, so a thread becomes schedulable only once it has started.
	 */
	@Override
	public final void run() {register(this); try {result=compute();} finally {unregister(this);}}
	
	/** The Subtask code to be executed. */
	public abstract Object compute();
	
	/** Computes two subtasks in parallel and returns their values. */
	public final Object[] runBoth(LeftSubtask left, RightSubtask right)
	{
		//Start the left subtask, then the right subtask, then wait for both.
		AccessTracker.getInstance().acquire(left);
		// Each subtask is acquired before it starts, so tracking is in place before it runs.
		left.start();
		AccessTracker.getInstance().acquire(right);
		right.start();
		// While joining, the parent leaves the runnable set so turns go to the children; it
		// rejoins once both results are in.
		unregister(this);
		Object leftResult=((ManagedThread)left).awaitResult();
		AccessTracker.getInstance().release(left);
		Object rightResult=((ManagedThread)right).awaitResult();
		register(this);
		AccessTracker.getInstance().release(right);
		return new Object[]{leftResult, rightResult};
	}

	/** Waits for the subtask to complete and returns its result. */
	private Object awaitResult()
	{
		try {join();}
		catch(InterruptedException e) {throw new RuntimeException(e);}
		parent.childCount--;
		return result;
	}
	
	/** The result of this subtask. Not valid until joined. */
	protected Object result;
	/** Vector clock, starting with a count of 1 for this thread. */
	final VectorClock clock;
	/** The spawning task. The root task has no parent. */
	private ManagedThread parent;
	/** Number of currently live child tasks. */
	private int childCount;
	/** Nesting depth, checked before scheduling. */
	int nestLevel;
	/** Number of cell locks this thread holds. */
	int lockDepth;
	
	/** Enters a critical section, waiting for this thread's turn
	 * unless it is already inside one. */
	final void enterCritical()
	{
		awaitTurn();
		nestLevel++;
	}
	
	/** Leaves a critical section; leaving the outermost one may hand
	 * the turn to another thread. */
	final void exitCritical()
	{
		maybeYield();
		nestLevel--;
	}
	
	/** Returns true if the current thread has no parent. */
	static boolean isRoot()
	{
		ManagedThread current=(ManagedThread)Thread.currentThread();
		// isRoot assumes the caller has no live children.
		assert current.childCount==0 : "Expected currentThread.children==0";
		return current.parent==null;
	}
}
