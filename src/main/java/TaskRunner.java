/*
 * Runs submitted Command objects on its own thread, which the constructor starts. The loop polls
 * every 200 ms; when not busy, and either not paused or allowRun is set, it takes the pending
 * task, executes it, and passes it to MessageKeys.taskCompleted unless stopped or the result is
 * 42. submit replaces a task not yet taken, and activeCount counts loops still running.
 */
import java.io.DataOutputStream;

public final class TaskRunner implements Runnable
{
  public static boolean paused = false;
  private volatile Command task;
  private MessageKeys handler;
  public volatile boolean stopped;
  public volatile boolean stopRequested;
  public boolean busy;
  public boolean allowRun;
  public int result;
  public static DataOutputStream output;
  private static Command heartBeat = new Command("", null, (byte) 100);
  public static volatile int activeCount;
  public static int unused = 0;
        
  private static final byte[] header = {0, 1, 0, 0, 0, 15, 0};
  private static final byte[] trailer = {69, 71, 78, 0, 1, 0, 0, 1, 2, 0, 0, 0, 0, 1, 1};

  public TaskRunner(MessageKeys handler)
  {
    task = null;
    stopped = false;
    allowRun = false;
    result = -1;
    this.handler = handler;
    stopRequested = false;
    new Thread(this).start();
  }

  /**
   * Clearing stopped does not restart a loop that has already exited.
   */
  public final synchronized void submit(Command task)
  {
    stopped = false;
    this.task = task;
  }

  public final void stop()
  {
    stopped = true;
  }

  public final void run()
  {
    synchronized(TaskRunner.class)
    {
      activeCount++;
    }
    while(!stopped) 
    {
      if(task != null && (!paused || allowRun) && !busy)
      {
        busy = true;
        // The task is taken before it runs, so one submitted meanwhile runs next.
        Command current;
        synchronized(this)
        {
          current = task;
          task = null;
        }
        result = current.execute();
        if(!stopped && result != 42)
          MessageKeys.taskCompleted(current);
        result = -1;
        busy = false;
      }
      try
      {
        Thread.sleep(200L);
      }
      catch(InterruptedException interruptedException) { }
      if(stopRequested)
        stopped = true;
    }
    synchronized(TaskRunner.class)
    {
      activeCount--;
    }
  }
}
