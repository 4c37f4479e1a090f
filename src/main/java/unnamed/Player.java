/*
 * Drives a video playback screen. It opens the current item's URL, then shows the video through a
 * fixed sequence of paints and timer ticks, and mirrors media player events onto the progress bar,
 * info panel and control panel. Two counters carry the state. playState is 0 while opening, 1
 * while waiting for the backdrop, 2 to 5 during the reveal steps, 6 while playing, 7 when ended
 * and 8 on error. stateCode is copied to the progress bar by setStateCode. paint and onTimer
 * advance playState in turn, playerUpdate reacts to player callbacks, and handleInput routes keys
 * through handleKeyPress.
 */
package unnamed;

import com.google.minitube.ui.Sensor;

import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class Player
  extends FramedPanel
  implements PlayerListener
{
  /**
   * The video rectangle set on this panel in layout is the one the info panel, control panel and
   * backdrop copy.
   */
  public VideoPanel mediaPlayer;
  private MainScreen infoPanel;
  private StatusPanel playControls;
  /**
   * Starts 198 pixels below the title bar, which is the portrait video height. layout later moves
   * it directly under the video.
   */
  private MediaProgressBar mediaBar = new MediaProgressBar(0, 
    super.titleBar.getBottom() + 198, 240);
  private ItemStatusPanel footerBar;
  private ActivityPanel progressBar;
  /**
   * Counts non-idle ticks. Every fifth tick pushes the playback position to the progress bar.
   */
  private int frameCounter = 0;
  /**
   * Set once a nonzero duration has been read, so the duration is sent to the progress bar only
   * once per item.
   */
  private boolean durationKnown = false;
  private int playState = 0;
  private Diagnostics idleSprite;
  private Diagnostics playSprite;
  private Diagnostics activeSprite;
  private Diagnostics controlBarSprite;
  public boolean inFullScreen;
  private boolean resumeOnMaximise;
  private boolean volumeInitialized;
  private long playStartTime;
  /**
   * Set by a seek or a replay. The next started event turns it into the waiting state with the
   * wait timer running.
   */
  private boolean restartPending;
  /**
   * Milliseconds left before landscape playback switches to full screen. A value of 0 or -1 means
   * no countdown is running, and setFullScreenMode sets it to -1.
   */
  private int fullScreenCountdown;
  /**
   * Holds 0 after a started event, 1 when stopped or ended, 2 while waiting, 3 on error and 4
   * after stopMedia. Values 3 and 4 make playerUpdate ignore every event.
   */
  private int stateCode = 0;
  /**
   * Milliseconds spent in the waiting state, or -1 when no wait is being timed.
   */
  private int waitTimer = -1;
  private boolean needsRepaint = false;
  private ThumbnailPanel backdrop;
  private BacklightControl deviceControl;
  /**
   * Set whenever full screen mode changes. The next paint applies the new video bounds and then
   * clears the flag.
   */
  private boolean boundsUpdatePending;
  /**
   * Set when a key press leaves full screen. It keeps a landscape sensor reading from re-entering
   * full screen until the device reports portrait again.
   */
  private boolean sensorFullScreenBlocked;
  private VideoEntry currentItem;
  private DebugLogPanel debugLog;
  
  public final void minimise()
  {
    // Runs a ScreenPainter in mode 1 on a new thread, so the call returns at once.
    new Thread(new ScreenPainter(this, 1)).start();
  }
  
  public final void maximise()
  {
    new Thread(new ScreenPainter(this, 2)).start();
  }
  
  /**
   * Paint also moves playState on. 2 draws the title bar and becomes 3, and 4 clears the video
   * rectangle and becomes 5. onTimer then takes 3 and 5 further.
   */
  public final void paint(ScreenPainter g, int x, int y)
  {
    // In full screen only the optional control bar is drawn, centered at the bottom of the screen.
    // Otherwise the reveal steps run and then the panel tree paints.
    if (!this.inFullScreen)
    {
      if (this.playState != 2)
      {
        if (this.playState != 4)
        {
          // From state 3 onward in portrait, the area below the progress bar is filled with a flat
          // color.
          if ((this.playState >= 3) && (super.screen.isPortrait()))
          {
            g.setColor(4473924);
            g.fillRect(x, y + this.mediaBar.getBottom(), super.width, super.height - this.mediaBar.getBottom());
          }
        }
        else
        {
          g.setColor(2236962);
          // Clears the video rectangle under the title bar. After this, onTimer shows the player
          // once the state is 5.
          g.fillRect(x, super.titleBar.getBottom(), getPanelWidth(), getPanelHeight());
          this.playState = 5;
        }
        this.needsRepaint = false;
      }
      else
      {
        super.titleBar.renderIfVisible(g, 0, 0);
        this.playState = 3;
        this.needsRepaint = false;
      }
      super.paint(g, x, y);
    }
    else if (Config.showsControlBar())
    {
      g.drawImage(this.controlBarSprite, 
        (super.screen.width - this.controlBarSprite.getWidth()) / 2, 
        super.screen.height - this.controlBarSprite.getHeight());
    }
    // New bounds are applied here, on the paint after setFullScreenMode. In full screen the panel
    // is centered on the screen, with rotation value 5 when full screen rotates and 0 otherwise.
    // Windowed mode restores the rectangle set by layout.
    if (this.boundsUpdatePending)
    {
      if (this.inFullScreen)
      {
        int left = getPanelX();
        int top = getPanelY();
        int w = getPanelWidth();
        int h = getPanelHeight();
        int rotation;
        if (Config.rotateFullScreen()) {
          rotation = 5;
        } else {
          rotation = 0;
        }
        this.mediaPlayer.setPlayerBounds(left, top, w, h, rotation);
      }
      else
      {
        this.mediaPlayer.setPlayerBounds(this.mediaPlayer.offsetX, 
          this.mediaPlayer.offsetY, 
          this.mediaPlayer.width, 
          this.mediaPlayer.height, 
          0);
      }
      this.boundsUpdatePending = false;
    }
  }
  
  public final void layout()
  {
    if (super.screen.isPortrait()) {
      super.headerImage.setVisible(true);
    } else {
      super.headerImage.setVisible(false);
    }
    int h;
    if (super.screen.isPortrait())
    {
      // The ownsChild check stops repeated portrait layouts from adding the same panels twice.
      // Landscape removes them.
      if (!ownsChild(this.footerBar))
      {
        addChild(this.footerBar);
        addChild(this.progressBar);
        if (Config.isDebug()) {
          addChild(this.debugLog);
        }
      }
    }
    else
    {
      removeChild(this.footerBar);
      removeChild(this.progressBar);
      removeChild(this.debugLog);
    }
    int w = getPanelWidth();
    h = getPanelHeight();
    // Centers the video horizontally under the title bar. For example, a width of 320 with the
    // landscape video width of 266 gives x = 54 >> 1 = 27.
    this.mediaPlayer.setBounds(super.width - w >> 1, super.titleBar
      .getBottom(), w, h);
    this.mediaBar.setBounds(this.mediaPlayer.offsetX, super.titleBar
      .getBottom() + h, w, 
      this.mediaBar.height);
    // The info and control panels lie exactly over the video rectangle. The backdrop fills the
    // whole panel and is given the video rectangle through changeBounds.
    this.infoPanel.setBounds(this.mediaPlayer.offsetX, this.mediaPlayer.offsetY, 
      this.mediaPlayer.width, this.mediaPlayer.height);
    this.playControls.setBounds(this.mediaPlayer.offsetX, this.mediaPlayer.offsetY, 
      this.mediaPlayer.width, this.mediaPlayer.height);
    this.backdrop.setBounds(0, 0, super.width, super.height);
    this.backdrop.changeBounds(this.mediaPlayer.offsetX, this.mediaPlayer.offsetY, 
      this.mediaPlayer.width, this.mediaPlayer.height);
    // The footer sits in the bottom 36 pixels of the panel.
    this.footerBar.setBounds(this.footerBar.offsetX, getBottom() - 36, 
      super.width, this.footerBar.height);
    this.progressBar.setBounds(this.progressBar.offsetX, 
      this.mediaBar.getBottom(), super.width, getBottom() - this.mediaBar
      .getBottom());
    // When the panel ends above the progress bar this height is negative, so the debug log height
    // is clamped to zero.
    h = getBottom() - this.mediaBar.getBottom();
    if (h < 0) {
      h = 0;
    }
    this.debugLog.setBounds(this.debugLog.offsetX, this.mediaBar.getBottom(), 
      super.width, h);
    // A video that has been cleared or shown must be cleared again after relayout, so states 5 and
    // 6 drop back to 4. A screen still waiting in state 1 starts the reveal immediately.
    if ((this.playState == 5) || (this.playState == 6))
    {
      this.playState = 4;
    }
    else if (this.playState == 1)
    {
      startPlaying();
      this.needsRepaint = true;
    }
  }
  
  public Player(RootScreen owner, SoftKeyCommands info, boolean compact)
  {
    super(owner, info);
    this.mediaBar.setVisible(false);
    addChild(this.mediaBar);
    // Created at the portrait size of 240x198. The layout call at the end sets the real bounds for
    // the current orientation.
    this.mediaPlayer = new VideoPanel(0, super.titleBar.getBottom(), 240, 
      198, this);
    this.mediaPlayer.setVisible(false);
    addChild(this.mediaPlayer);
    this.infoPanel = new MainScreen(this.mediaPlayer.offsetX, 
      this.mediaPlayer.offsetY, this.mediaPlayer.width, 
      this.mediaPlayer.height);
    addChild(this.infoPanel);
    this.playControls = new StatusPanel(this.mediaPlayer.offsetX, 
      this.mediaPlayer.offsetY, this.mediaPlayer.width, 
      this.mediaPlayer.height, compact);
    addChild(this.playControls);
    this.backdrop = new ThumbnailPanel(0, 0, super.width, super.height);
    addChild(this.backdrop);
    // The footer, progress bar and debug log are not added here. layout adds them, and only in
    // portrait.
    this.footerBar = new ItemStatusPanel(0, getBottom() - 36, 
      super.width);
    this.progressBar = new ActivityPanel(0, this.mediaBar.getBottom(), 
      super.width, getBottom() - this.mediaBar.getBottom());
    int logHeight = getBottom() - this.mediaBar.getBottom();
    if (logHeight < 0) {
      logHeight = 0;
    }
    this.debugLog = new DebugLogPanel(0, this.mediaBar.getBottom(), super.width, 
      logHeight);
    this.idleSprite = Diagnostics.loadImage(7);
    this.playSprite = Diagnostics.loadImage(8);
    // The active sprite starts as the play sprite. playerUpdate swaps it with the idle sprite on
    // stopped and started events.
    this.activeSprite = this.playSprite;
    if (Config.showsControlBar())
    {
      Diagnostics.loadImage(35);
      Diagnostics.loadImage(36);
    }
    layout();
  }
  
  public final void playerUpdate(javax.microedition.media.Player player, String event, Object data)
  {
    // Events are handled while holding the application instance lock.
    synchronized (MiniTubeApp.getInstance())
    {
      // After an error or stopMedia, every later event is dropped here until resetState sets the
      // code back to 0. The repaint and debug logging below are skipped as well.
      if ((this.stateCode == 3) || (this.stateCode == 4)) {
        return;
      }
      if ("endOfMedia" == event) {
        // At end of media the player leaves full screen and hides the video. It shows the control
        // panel and moves the bar to the full duration. State 7 lets the center key replay.
        if (this.inFullScreen) {
          setFullScreenMode(false);
        }
        setStateCode(1);
        this.playState = 7;
        this.mediaBar.setPosition(this.mediaPlayer.getDuration());
        this.mediaPlayer.setVisible(false);
        this.mediaPlayer.hideDisplay();
        this.playControls.setVisible(true);
        super.screen.requestRepaint();
        if (!this.currentItem.flagged)
        {
          this.progressBar.setVisible(false);
          this.footerBar.setVisible(true);
        }
      } else if ("started" == event) {
        setStateCode(0);
        this.activeSprite = this.playSprite;
        if (Config.showsControlBar()) {
          this.controlBarSprite = Diagnostics.loadImage(36);
        }
        // After a seek or replay, the start counts as the waiting state unless the reveal is still
        // at step 3. onTimer ends the wait after 6000 ms, or the center key cancels it.
        if ((this.restartPending) && (this.playState != 3))
        {
          setStateCode(2);
          this.restartPending = false;
          this.waitTimer = 0;
        }
        if (null != this.mediaPlayer.player) {
          this.mediaPlayer.player.onStarted();
        }
        // playStartTime is set in setMediaItem. The first start reports the delay and then zeroes
        // it, so later starts report nothing. For example, a start time of 1000 and a started
        // event at 3500 report 2500.
        if (this.playStartTime > 0L) {
          reportEvent(2, -1, -1, (int)(System.currentTimeMillis() - 
            this.playStartTime));
          this.playStartTime = 0L;
        }
      } else if ("stopped" == event) {
        if (null != this.mediaPlayer.player) {
          this.mediaPlayer.player.onStopped();
        }
        setStateCode(1);
        this.activeSprite = this.idleSprite;
        if (Config.showsControlBar()) {
          this.controlBarSprite = Diagnostics.loadImage(35);
        }
      } else if ("volumeChanged" == event) {
        // the first volume callback only marks the control as ready
        if (this.volumeInitialized)
        {
          VolumeControl volumeControl = (VolumeControl)data;
          int level = volumeControl.getLevel();
          this.mediaBar.setVolumeLevel(level);
        }
        else
        {
          this.volumeInitialized = true;
        }
      } else if ("PlayWidgetDesVolChange" == event) {
        Integer desiredLevel = (Integer)data;
        this.mediaBar.setVolumeLevel(desiredLevel.intValue());
      } else if (("PlayWidgetError" == event) || ("error" == event)) {
        if (this.stateCode != 3)
        {
          // The error is dropped when there is no player wrapper, or when the wrapper holds a
          // different player than the one raising the event. This keeps callbacks from a replaced
          // player away from current playback.
          if ((this.mediaPlayer.player == null) || ((this.mediaPlayer.player.player != null) && (this.mediaPlayer.player.player != player))) {
            return;
          }
          this.mediaPlayer.player.onError();
          String error = (String)data;
          // The error key is translated for display, and an untranslated key is shown as it is. A
          // message equal to the connection error also sets the application's streaming flag.
          String message = Diagnostics.getMessages().translate(error);
          if (message == null) {
            message = error;
          }
          if (message.equals(Strings.connectionError)) {
            MiniTubeApp.setStreamingFlag();
          }
          Diagnostics.showError(new PlayerException(this, error), message);
          // In the error state the video and backdrop are hidden, and the info panel shows the
          // message over the video area.
          setStateCode(3);
          this.playState = 8;
          this.mediaPlayer.setVisible(false);
          this.backdrop.setVisible(false);
          this.infoPanel.setStatus(message);
          this.infoPanel.setVisible(true);
          this.mediaBar.setVisible(true);
          super.screen.requestRepaint();
          // Reports position and duration if the player became ready. Otherwise it reports the
          // time since setMediaItem.
          if (this.mediaPlayer.isReady()) {
            reportEvent(13, -1, (int)this.mediaPlayer.getPosition(), 
              (int)this.mediaPlayer.getDuration());
          } else {
            reportEvent(11, -1, -1, 
              (int)(System.currentTimeMillis() - 
              this.playStartTime));
          }
          this.playStartTime = 0L;
        }
      } else if ("MuteChange" == event) {
        Boolean muted = (Boolean)data;
        
        this.mediaBar.setMuted(muted.booleanValue());
      } else if ("DesMuteChange" == event) {
        Boolean desiredMute = (Boolean)data;
        
        this.mediaBar.setMuted(desiredMute.booleanValue());
      }
    }
    // Every event that was not dropped above requests a repaint.
    super.screen.requestRepaint();
    // In debug builds every event is written to the debug log. The final branch expects the data
    // of any other event to be a String.
    if (Config.isDebug()) {
      synchronized (MiniTubeApp.getInstance())
      {
        if ("bufferingStarted" == event)
        {
          this.debugLog.log("Buffering started");
        }
        else if ("bufferingStopped" == event)
        {
          this.debugLog.log("Buffering stopped");
        }
        else if ("closed" == event)
        {
          this.debugLog.log("Player closed");
        }
        else if ("deviceUnavailable" == event)
        {
          this.debugLog.log("Device unavailable");
        }
        else if ("deviceAvailable" == event)
        {
          this.debugLog.log("Device available");
        }
        else if ("durationUpdated" == event)
        {
          Long duration = (Long)data;
          this.debugLog.log("Duration updated to " + duration.toString());
        }
        else if ("endOfMedia" == event)
        {
          Long endTime = (Long)data;
          this.debugLog.log("End of media @ " + endTime.toString());
        }
        else if ("sizeChanged" == event)
        {
          VideoControl videoControl = (VideoControl)data;
          int displayWidth = videoControl.getDisplayWidth();
          int displayHeight = videoControl.getDisplayHeight();
          this.debugLog.log("Size changed to w=" + displayWidth + " h=" + displayHeight);
        }
        else if ("started" == event)
        {
          Long startTime = (Long)data;
          this.debugLog.log("Player started at time " + 
            startTime.longValue());
        }
        else if ("stopped" == event)
        {
          Long stopTime = (Long)data;
          this.debugLog.log("Player stopped at time " + 
            stopTime.longValue());
        }
        else if ("stoppedAtTime" == event)
        {
          this.debugLog.log("Player stopped at time");
        }
        else if ("volumeChanged" == event)
        {
          VolumeControl volumeControl = (VolumeControl)data;
          int level = volumeControl.getLevel();
          this.debugLog.log("Volume callback. New volume is" + 
            level);
        }
        else if ("PlayWidgetDesVolChange" == event)
        {
          Integer desiredLevel = (Integer)data;
          this.debugLog.log("Desired volume changed to " + 
            desiredLevel.intValue());
        }
        else if ("MuteChange" == event)
        {
          this.debugLog.log("Mute changed");
        }
        else if ("DesMuteChange" == event)
        {
          Boolean desiredMute = (Boolean)data;
          this.debugLog.log("Desired mute changed to " + desiredMute.toString());
        }
        else if ("SetMediaTime" == event)
        {
          this.debugLog.log("Nudged to " + ((Long)data).toString());
        }
        else if ("NudgeIgnored" == event)
        {
          this.debugLog.log("player is restarting, don't process this nudge");
        }
        else if ("ResumeAfterNudge" == event)
        {
          this.debugLog.log("Restarting the player after nudging");
        }
        else if ("StopIgnoreNudges" == event)
        {
          this.debugLog.log("Assume play has restarted - allow more nudges");
        }
        else if ("StopForNudge" == event)
        {
          this.debugLog.log("Stopping player to permit nudge");
        }
        else if (("PlayWidgetError" == event) || ("error" == event))
        {
          this.debugLog.log("Error: " + (String)data);
        }
        else
        {
          this.debugLog.log((String)data);
        }
      }
    }
    // This makes the next non-idle onTimer tick invalidate the panel.
    this.needsRepaint = true;
  }
  
  /**
   * Maps a key's action to a player operation. It returns -2 when the key is handled and -1 when
   * it is left to the caller. Actions 1 to 4 always count as handled, but seeking happens only in
   * state 6 and only when Config allows it.
   */
  private int handleKeyPress(int keyCode, int action)
  {
    switch (action)
    {
    case 1:
      this.mediaPlayer.volumeUp();
      return -2;
    case 2:
      this.mediaPlayer.volumeDown();
      return -2;
    case 3:
      if ((this.playState == 6) && (Config.allowSeek()))
      {
        this.mediaPlayer.seekBack();
        this.restartPending = true;
      }
      break;
    case 4:
      if ((this.playState == 6) && (Config.allowSeek()))
      {
        this.mediaPlayer.seekForward();
        this.restartPending = true;
        return -2;
      }
      break;
    case 7: 
      if ((keyCode != ContentPart.KEY_RIGHT_SOFT) && (keyCode != ContentPart.KEY_LEFT_SOFT))
      {
        // After the media has ended, the center key replays from the start. It reports the replay,
        // enters the waiting state with a restart pending, hides the controls and goes back to
        // reveal step 4.
        if (this.playState == 7)
        {
          reportEvent(12, -1, -1, (int)this.mediaPlayer.getDuration());
          setStateCode(2);
          this.waitTimer = 0;
          this.restartPending = true;
          this.playState = 4;
          this.playControls.setVisible(false);
          this.mediaPlayer.seekStart();
          return -2;
        }
        // In the error state the center key does nothing, but it still counts as handled.
        if (this.playState == 8) {
          break;
        }
        // In the waiting state the center key cancels the wait instead of toggling playback.
        if (this.stateCode == 2)
        {
          debugLog.log("center key press while PLAYER_STATE_WAITING");
          this.waitTimer = -1;
          setStateCode(1);
          this.mediaPlayer.cancelWait();
        }
        else
        {
          this.mediaPlayer.togglePlayback();
          debugLog.log("PlayContainer preKeyPress togglePlay");
        }
        return -2;
      }
      // soft keys are handled like any other key
    case 5: case 6: default: 
      // Key code 48 toggles mute. Any other key here is reported as unhandled.
      if (keyCode == 48) {
        this.mediaPlayer.toggleMute();
      } else {
        return -1;
      }
      return -2;
    }
    return -2;
  }
  
  /**
   * Called once per tick with the elapsed milliseconds. It opens media, advances reveal states 3
   * and 5, runs the full screen and wait timers, and updates the position. An idle tick skips all
   * of this and only invalidates, which lets paint carry states 2 and 4 forward.
   */
  public final void onTimer(int elapsed)
  {
    boolean idle = false;
    if (this.playState == 0)
    {
      super.screen.refresh();
      // State 0 opens the item's URL. A flagged item starts the reveal at once, while others wait
      // in state 1 until the backdrop reports ready.
      String url = this.currentItem.getPlaybackUrl();
      this.mediaPlayer.open(url, this.currentItem.streamFormat);
      if (this.currentItem.flagged) {
        startPlaying();
      } else {
        this.playState = 1;
      }
      idle = true;
    }
    else if ((this.playState == 1) && (this.backdrop.isReady()))
    {
      startPlaying();
      idle = true;
    }
    else if ((this.playState == 7) || (this.playState == 4))
    {
      idle = true;
    }
    // None of the playback work below runs until the player reports ready.
    if (!this.mediaPlayer.isReady()) {
      idle = true;
    }
    if (!idle)
    {
      if (!this.durationKnown)
      {
        // A duration of 0 means it is not known yet, so it is read again on each tick until it is
        // nonzero.
        long duration = this.mediaPlayer.getDuration();
        if (duration != 0L)
        {
          this.mediaBar.setDuration(duration);
          this.durationKnown = true;
        }
      }
      if (this.playState == 3)
      {
        this.infoPanel.setVisible(false);
        this.playState = 4;
        this.needsRepaint = true;
      }
      else if (this.playState == 5)
      {
        this.mediaPlayer.setVisible(true);
        super.screen.refresh();
        this.playState = 6;
        this.needsRepaint = true;
      }
      // expandClip receives the bottom-right corner of the video area. While a full screen bounds
      // update is still pending, the windowed rectangle is used.
      if (this.playState == 6)
      {
        if ((this.inFullScreen) && (!this.boundsUpdatePending))
        {
          int left = getPanelX();
          int top = getPanelY();
          int right = left + getPanelWidth();
          int bottom = top + getPanelHeight();
          super.screen.expandClip(right, bottom);
        }
        else
        {
          super.screen.expandClip(this.mediaPlayer.getRight(), 
            this.mediaPlayer.getBottom());
        }
        // The display is hidden on every full screen change and resize, and is shown again here
        // while playing.
        if (!this.mediaPlayer.player.displayShown) {
          this.mediaPlayer.showDisplay();
        }
        // Automatic full screen happens only after a started event, with state code 0.
        if (this.stateCode == 0) {
          if (Config.hasSensor())
          {
            boolean landscape = Sensor.isLandscape();
            // With a sensor, landscape enters full screen. sensorFullScreenBlocked stops it from
            // re-entering right after a key press left full screen, until the device goes back to
            // portrait.
            if ((landscape) && (!this.inFullScreen) && (!this.sensorFullScreenBlocked)) {
              setFullScreenMode(true);
            } else if (!landscape) {
              this.sensorFullScreenBlocked = false;
              if (this.inFullScreen) {
                setFullScreenMode(false);
              }
            }
          }
          else if ((!super.screen.isPortrait()) && (!this.inFullScreen))
          {
            // switch to full screen after a period without key presses
            if (this.fullScreenCountdown > 0)
            {
              // For example, with 100 ms ticks the 4000 ms countdown takes 40 ticks. Reaching 0 or
              // below enters full screen, which sets the countdown to -1.
              this.fullScreenCountdown -= elapsed;
              if (this.fullScreenCountdown <= 0) {
                setFullScreenMode(true);
              }
            }
            else
            {
              // A countdown at 0 or -1 starts a new one. handleInput restarts a running countdown
              // on each key press.
              this.fullScreenCountdown = 4000;
            }
          }
        }
      }
      this.frameCounter += 1;
      // With 100 ms ticks, for example, the position is refreshed every 500 ms.
      if (this.frameCounter % 5 == 0)
      {
        this.frameCounter = 0;
        this.mediaBar.setPosition(this.mediaPlayer.getPosition());
        this.needsRepaint = true;
      }
      if (this.waitTimer != -1) {
        // The timer starts at 0 and grows by the elapsed time, and the wait ends once it exceeds
        // 6000. With 100 ms ticks it reaches 6100 on the 61st tick and times out on the 62nd,
        // returning to state code 0.
        if (this.waitTimer > 6000)
        {
          debugLog.log("Wait animation timed out.");
          this.waitTimer = -1;
          setStateCode(0);
        }
        else
        {
          this.waitTimer += elapsed;
        }
      }
      if (this.needsRepaint) {
        invalidate();
      }
      super.onTimer(elapsed);
    }
    else
    {
      invalidate();
      super.onTimer(elapsed);
    }
  }
  
  public final int handleInput(KeyEvent event)
  {
    int keyCode = event.keyChar;
    int action = event.action;
    // Any key marks the panel for repaint.
    this.needsRepaint = true;
    if (this.inFullScreen)
    {
      // Digits, clear, back and both soft keys count as exit keys.
      boolean exitKey = (event.isDigit()) || (keyCode == ContentPart.clearKey) || (keyCode == ContentPart.backKey) || (keyCode == ContentPart.KEY_LEFT_SOFT) || (keyCode == ContentPart.KEY_RIGHT_SOFT);
      // Without rotation any key leaves full screen. With rotation, only exit keys or keys that
      // handleKeyPress does not handle leave it. Either way the sensor is blocked from re-entering
      // full screen, and every key is consumed.
      if ((!Config.rotateFullScreen()) || (exitKey))
      {
        setFullScreenMode(false);
        this.sensorFullScreenBlocked = true;
      }
      boolean handled = handleKeyPress(keyCode, action) == -2;
      if ((Config.rotateFullScreen()) && (!handled))
      {
        setFullScreenMode(false);
        this.sensorFullScreenBlocked = true;
        return -2;
      }
      return -2;
    }
    // Outside full screen a key restarts a running idle countdown. On rotating devices without a
    // sensor, key 57 enters full screen, but only while playing in state 6 with state code 0.
    if ((!Config.rotateFullScreen()) || (Config.hasSensor()))
    {
      if (this.fullScreenCountdown > 0) {
        this.fullScreenCountdown = 4000;
      }
    }
    else if ((keyCode == 57) && (this.playState == 6) && 
      (this.stateCode == 0)) {
      setFullScreenMode(true);
    }
    return handleKeyPress(keyCode, action);
  }
  
  /**
   * Activation picks a backlight helper by probing for two device-specific classes and keeps the
   * light on. When neither class exists, no helper is used. Deactivation closes the media and
   * ignores any failure, then resets the panels and releases the light.
   */
  public final void setCurrent(boolean active)
  {
    if (active)
    {
      Object listener = null;
      try
      {
        Class.forName("com.nokia.mid.ui.DeviceControl");
        listener = new BacklightTask();
      }
      catch (ClassNotFoundException notNokia)
      {
        try
        {
          Class.forName("com.sprintpcs.util.System");
          listener = new HttpRequest(false, false);
        }
        catch (ClassNotFoundException notSprint) {}
      }
      this.deviceControl = ((BacklightControl)listener);
      if (null != this.deviceControl) {
        this.deviceControl.keepLightsOn();
      }
    }
    else
    {
      try
      {
        stopMedia();
      }
      catch (Exception e) {}
      resetState();
      if (null != this.deviceControl)
      {
        this.deviceControl.releaseLights();
        this.deviceControl = null;
      }
    }
  }
  
  /**
   * Returns to state 0, so the next onTimer opens the URL again, and currentItem must already be
   * set. Flagged items hide the footer and backdrop. Debug builds hide the footer and progress
   * bar.
   */
  private void resetState()
  {
    this.durationKnown = false;
    this.playState = 0;
    setStateCode(0);
    this.volumeInitialized = false;
    this.infoPanel.refreshInfo();
    this.mediaBar.reset();
    this.infoPanel.setVisible(false);
    this.mediaPlayer.setVisible(false);
    this.mediaBar.setVisible(false);
    if (this.currentItem.flagged)
    {
      this.footerBar.setVisible(false);
      this.backdrop.setVisible(false);
    }
    else
    {
      this.footerBar.setVisible(true);
      this.backdrop.setVisible(true);
    }
    this.progressBar.setVisible(false);
    super.titleBar.setBusy(false);
    this.playControls.setVisible(false);
    if (Config.isDebug())
    {
      this.footerBar.setVisible(false);
      this.progressBar.setVisible(false);
    }
  }
  
  /**
   * The windowed video is 240x198 in portrait and 266x154 in landscape. In rotating full screen,
   * width and height swap the full screen dimensions.
   */
  private int getPanelWidth()
  {
    if (this.inFullScreen)
    {
      if (Config.rotateFullScreen()) {
        return getFullHeight();
      }
      return getFullWidth();
    }
    if (super.screen.isPortrait()) {
      return 240;
    }
    return 266;
  }
  
  private int getPanelHeight()
  {
    if (this.inFullScreen)
    {
      if (Config.rotateFullScreen()) {
        return getFullWidth();
      }
      return getFullHeight();
    }
    if (super.screen.isPortrait()) {
      return 198;
    }
    return 154;
  }
  
  /**
   * Centers the video vertically. In full screen with a control bar, the bar's height is taken out
   * of the free space first. For example, a screen height of 320 with a panel of 198 gives (320 -
   * 198) / 2 = 61.
   */
  private int getPanelY()
  {
    int space = super.screen.height - getPanelHeight();
    if ((this.inFullScreen) && (Config.showsControlBar())) {
      space -= this.controlBarSprite.getHeight();
    }
    return space / 2;
  }
  
  /**
   * Uses the whole screen height unless the screen reserves height or a control bar is shown. In
   * that case it uses a fixed 229, and getFullWidth likewise uses 280.
   */
  private int getFullHeight()
  {
    if ((super.screen.reservedHeight <= 0) && (!Config.showsControlBar()))
    {
      return super.screen.height;
    }
    return 229;
  }
  
  private int getFullWidth()
  {
    if ((super.screen.reservedHeight <= 0) && (!Config.showsControlBar()))
    {
      return super.screen.width;
    }
    return 280;
  }
  
  /**
   * Flagged items never report events.
   */
  private void reportEvent(int eventType, int detail, int position, int value)
  {
    if (!this.currentItem.flagged) {
      Diagnostics.logEvent(eventType, detail, position, value);
    }
  }
  
  /**
   * Must run before the player is shown. Unflagged items get a footer, a backdrop thumbnail, a
   * report with the source code and one-based index, and a start time used for the startup report.
   * Flagged items get only a formatted title. resetState then returns everything to state 0.
   */
  public final void setMediaItem(VideoEntry item, int thumbWidth, int thumbHeight)
  {
    this.currentItem = item;
    String title = this.currentItem.title;
    if (!this.currentItem.flagged)
    {
      this.footerBar.setItem(this.currentItem);
      this.backdrop.setThumbnail(this.currentItem.thumbnail, thumbWidth, thumbHeight);
      reportEvent(1, 
        Diagnostics.encodeSource(this.currentItem.source), this.currentItem.index + 1, -1);
      this.playStartTime = System.currentTimeMillis();
    }
    else
    {
      title = TextUtil.format(Strings.flaggedTitle, title);
    }
    super.titleBar.setCaption(title);
    resetState();
  }
  
  /**
   * Leaves full screen and hides the display before the base resize. The next onTimer shows the
   * display again while playing.
   */
  public final void onResize(int x, int y, int w, int h)
  {
    if (this.mediaPlayer != null) {
      this.mediaPlayer.hideDisplay();
    }
    if (this.inFullScreen) {
      setFullScreenMode(false);
    }
    super.onResize(x, y, w, h);
  }
  
  /**
   * Only records the change. It hides the display, informs the screen and leaves the new bounds to
   * the next paint. Setting the countdown to -1 makes landscape playback start a fresh one.
   */
  private void setFullScreenMode(boolean fullScreen)
  {
    this.inFullScreen = fullScreen;
    this.fullScreenCountdown = -1;
    if (this.mediaPlayer != null) {
      this.mediaPlayer.hideDisplay();
    }
    super.screen.fullScreen = this.inFullScreen;
    super.screen.refresh();
    this.boundsUpdatePending = true;
  }
  
  /**
   * Flagged items are hidden from callers and return null.
   */
  public final VideoEntry getCurrentItem()
  {
    if (this.currentItem.flagged) {
      return null;
    }
    return this.currentItem;
  }
  
  /**
   * Gives the active sprite while playing, the idle sprite after the end, and null in every other
   * state.
   */
  public final Diagnostics getIcon()
  {
    if (this.playState == 6) {
      return this.activeSprite;
    }
    if (this.playState == 7) {
      return this.idleSprite;
    }
    return null;
  }
  
  /**
   * Reports the stop unless in the error state. It sends position and duration if the player is
   * ready, otherwise the time since setMediaItem, and any failure while reporting is ignored.
   * State code 4 then makes playerUpdate drop the events that closing raises.
   */
  public final void stopMedia()
  {
    try
    {
      if (this.stateCode != 3) {
        if (this.mediaPlayer.isReady()) {
          reportEvent(3, -1, (int)this.mediaPlayer.getPosition(), 
            (int)this.mediaPlayer.getDuration());
        } else {
          reportEvent(10, -1, -1, 
            (int)(System.currentTimeMillis() - 
            this.playStartTime));
        }
        this.playStartTime = 0L;
      }
    }
    catch (Exception e) {}
    setStateCode(4);
    this.mediaPlayer.closePlayer();
  }
  
  public final void showProgressBar()
  {
    this.progressBar.setVisible(true);
    this.footerBar.setVisible(false);
  }
  
  /**
   * Entering state 2 makes the next paint draw the title bar, and the refresh requests that paint.
   */
  private void startPlaying()
  {
    this.backdrop.setVisible(false);
    this.infoPanel.setVisible(true);
    this.mediaBar.setVisible(true);
    super.titleBar.setBusy(true);
    this.playState = 2;
    super.screen.refresh();
  }
  
  private int getPanelX()
  {
    // Centers the video horizontally on the screen.
    return (super.screen.width - getPanelWidth()) / 2;
  }
  
  public static boolean shouldResume(Player panel)
  {
    return panel.resumeOnMaximise;
  }
  
  public static int getPlayState(Player panel)
  {
    return panel.playState;
  }
  
  public static int getStateCode(Player panel)
  {
    return panel.stateCode;
  }
  
  public final boolean usesPatternBackground()
  {
    return true;
  }
  
  /**
   * Keeps the progress bar's player state in step with stateCode.
   */
  private void setStateCode(int code)
  {
    this.stateCode = code;
    this.mediaBar.setPlayerState(code);
  }
  
  /**
   * Returns the value that was passed in.
   */
  public static boolean setResumeOnMaximise(Player panel, boolean resumeOnMaximise)
  {
    panel.resumeOnMaximise = resumeOnMaximise;
    return resumeOnMaximise;
  }
}
