// Stand-in for the framework's ExecutorUtil: only the member AmqpClient calls.
package javax.baja.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ExecutorUtil
{
  public static ExecutorService newSingleThreadBackgroundExecutor(String name, long keepAlive,
                                                                 TimeUnit unit)
  {
    return Executors.newSingleThreadExecutor(runnable ->
    {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    });
  }
}
