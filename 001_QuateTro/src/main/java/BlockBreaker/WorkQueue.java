/*
 * Runs integer work items for Game on its own thread, one at a time, by passing each to
 * game.processWorkItem. enqueue accepts an item only while the queue is empty, so at most one item
 * waits and further requests are dropped. start3 launches the thread once, stop clears running and
 * nulls the queue, and run drops its references when its loop ends.
 */
package BlockBreaker;

import java.util.Vector;

public class WorkQueue implements Runnable 
{
    private volatile boolean running = false;
    private Vector queue = new Vector(5);
    private Game game;  
    
    public WorkQueue(Game screen){
        game = screen;
    }
    public final void enqueue(int workItem)
    {
        synchronized(queue)
        {
            if (queue.size() == 0)
                queue.addElement(new Integer(workItem));
        }
    }
 
    public final void start3()
    {
        // The running flag keeps a second call from starting another thread.
        if (running) return;
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void stop()
    {
        Game.stopWork(Game.workId);
        running = false;
        queue = null;
    }
    public final void run()
      {
          int tmpItem = 0;
          while (running)
          {
              // The lock is held only to read and remove the item, so enqueue is not blocked
              // while the item runs or during the retry sleeps.
              boolean hasItem = false;
              synchronized (queue)
              {
                  if (queue.size() != 0)
                  {
                      tmpItem = ((Integer) queue.firstElement()).intValue();
                      hasItem = true;
                  }
              }
              if (!hasItem)
              {
                  try    { Thread.sleep(50); }
                  catch ( Exception e) { }
              }
              else
              {
                  try
                  {
                      // Only items below 11 reach processWorkItem; any other item stays at the
                      // head and is read again on each pass.
                      if ( tmpItem < 11 )
                      {  
                          boolean goodExecution = true;
                          // An IllegalStateException leaves goodExecution true, so that item is
                          // removed as if it had succeeded.
                          try{
                              goodExecution = game.processWorkItem(tmpItem);
                          }catch(IllegalStateException e){ }
                          
                          // a failed item stays queued and is retried later
                          if(goodExecution)
                          {
                              synchronized (queue) { queue.removeElementAt(0); }
                          }
                          else
                          try     { Thread.sleep(250); }
                          catch ( Exception e) { }
                      }
                  }

                  catch ( Exception e)  { }
              }
              // A 1 ms pause after every pass keeps the loop from spinning.
              try { Thread.sleep(1); }
              catch (Exception ex) {
              }
          }
          try

          {
              queue.removeAllElements();
          }

          catch ( Exception e)
          {          
 
          }
          queue = null;
          game = null;
      }
}
