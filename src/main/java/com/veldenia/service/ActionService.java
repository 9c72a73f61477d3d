/*
 * Runs each start intent on a background HandlerThread, one message at a time, and dispatches it
 * to the Action stored in _actionMap under the intent's action string. onCreate must run before
 * onStartCommand, because onStartCommand posts to the handler that onCreate builds; onDestroy
 * quits that handler's looper. This class never fills _actionMap itself. Null intents and intents
 * with no matching action are logged and dropped.
 */
package com.veldenia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.veldenia.util.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ActionService
  extends Service
{
  private Logger _logger;
  protected volatile IntentHandler _intentHandler;

  protected String _name;
  /**
   * START_STICKY asks Android to recreate the service after it is killed; every onStartCommand
   * returns this value.
   */
  protected int _startFlag = START_STICKY;
  /**
   * Keys are intent action strings; HashMap accepts a null key, so an intent without an action
   * matches only an entry stored under null.
   */
  protected Map<String, Action> _actionMap = new HashMap<String, Action>();

  public
  Logger getLogger()
  {
    return _logger;
  }

  public ActionService( String name )
  {
    super();

    // getClass() gives the concrete subclass, so this logger, which actions also share through
    // getLogger, carries the subclass name.
    _logger = LoggerFactory.getLogger( getClass() );

    setName( name );
  }

  protected
  void setName( String name )
  {
    this._name = name;
  }

  public
  String getName()
  {
    return this._name;
  }

  public Handler getHandler()
  {
    return this._intentHandler;
  }

  @Override
  public int onStartCommand( Intent intent,
                             int flags,
                             int startId )
  {

    // The intent rides in message.obj so handleMessage can recover it on the worker thread;
    // onStartCommand returns at once without waiting for the action.
    final Message message = this._intentHandler.obtainMessage();

    message.arg1 = startId;
    message.obj = intent;

    _intentHandler.sendMessage( message );

    return _startFlag;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Start up the thread running the service.  Note that we create a
    // separate thread because the service normally runs in the process's
    // main thread, which we don't want to block.
    final HandlerThread thread = new HandlerThread( this._name );

    thread.start();

    // Get the HandlerThread's Looper and use it for our Handler

    _intentHandler = new IntentHandler( thread.getLooper() );
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Quitting the looper ends the HandlerThread, and any messages still queued are discarded.
    _intentHandler.getLooper().quit();
  }

  protected
  void onHandleIntent( Intent intent )
  {

    LogUtils.logIntent( this._logger,
                        intent );

    // Android passes a null intent when it restarts a sticky service, and that case stops here.
    if ( intent == null )
    {
      return;
    }

    ActionService.Action action = null;

    final String actionKey = intent.getAction();

    action = ( _actionMap.get( actionKey ) );

    this._logger.debug( "action {} => {}",
                    actionKey,
                    action );


    if ( action == null )
    {
      return;
    }

    try
    {
      action.onHandleIntent( intent );
    }
    catch ( Exception exception )
    {
      // Exceptions from an action, IOException included, are logged at debug level and swallowed,
      // so the handler thread keeps serving later intents.
      this._logger.debug( "{}",
                      exception );
    }
  }

  @Override
  public IBinder onBind( Intent intent )
  {
    // With no binder, clients cannot bind; the service works only through started intents.
    return null;
  }

  /**
   * Non-static inner class so handleMessage can reach the enclosing service's onHandleIntent.
   */
  private final class IntentHandler
    extends Handler
  {

    public
    IntentHandler( Looper looper )
    {
      super( looper );
    }

    @Override
    public
    void handleMessage( Message message )
    {
      final Intent intent = (Intent)message.obj;

      ActionService.this.onHandleIntent( intent );
    }
  }

  /**
   * Implementations run on the service's handler thread, not the main thread.
   */
  public interface Action
  {
    void onHandleIntent( Intent intent )
      throws IOException;
  }
}
