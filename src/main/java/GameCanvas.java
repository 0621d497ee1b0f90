/*
 * Runs a small platform game on one full-screen MIDP canvas: run repaints about every 80 ms, and
 * paint dispatches on screenState to the splash, prompts, loaders, menus, level intro, play, level
 * clear, story, tips and ending. Nearly all state is static and shared: hero physics in 8.8 fixed
 * point, the camera, timers, key bitmasks, level data read from a packed resource, and images. Key
 * callbacks update held and released masks between frames; updateInput at the top of paint turns
 * them into this frame's presses, and clearReleasedKeys at the end retires taps. In play each
 * frame moves the camera, hero and sprites, draws the tile map, ticks the timer, draws sprites and
 * then the HUD. Loading is spread over frames, with frameTick used as the step index.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields and static helpers, and paint must be reached through
 * run's repaint/serviceRepaints cycle, because the graphics fields are only set inside paint.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * Cleared only by quit; run then leaves its loop and destroys the MIDlet.
   */
  private static boolean running = true;
  public static long frameCount = 0;
  /**
   * Set by hideNotify and cleared by showNotify; while it is set run yields without painting or
   * counting frames.
   */
  private static boolean paused = false;
  /**
   * Screen codes used by paint: 0 level load, 2 menu, 3 asset load, 4 play, 9 sound prompt, 10
   * splash, 11 level intro, 12 level clear, 13 story, 14 tip, 15 tutorial prompt, 16 ending.
   */
  public static int screenState = 10;         // Current screen  
  public static int previousScreen = 10;      // Previous screen
  /**
   * Counts paints since the last setScreen; loaders and first-frame setup read it as a step
   * number.
   */
  public static int frameTick = 0;

  public static Graphics graphics;
  
  /**
   * updateCamera recomputes the target from the hero each frame and eases cameraX/cameraY toward
   * it by cameraSpeed pixels per axis.
   */
  public static int targetCameraX = 0;
  public static int targetCameraY = 0;
  public static int cameraX = 0;
  public static int cameraY = 0;
  public static int cameraSpeed = 8;
  /**
   * When set, the next updateCamera jumps straight to the target instead of easing; startLevel and
   * resetLevel set it so a new level does not scroll in from the old camera position.
   */
  public static boolean cameraReset = true;
  /**
   * Extra heights of the black letterbox bars, added to the 22-pixel strip above the playfield and
   * the strip below y 198; the intro, clear screen and ending animate them.
   */
  public static int barTop = 0;
  public static int barBottom = 0;
  /**
   * Fetched again in every paint from that paint's Graphics, so drawRegion only works during
   * paint.
   */
  public static DirectGraphics directGraphics = null;
  public static Font font;


  /**
   * Enters full-screen mode, picks the small system font that wrapText measures with, and prepares
   * the music players once.
   */
  public GameCanvas(MIDlet midlet)
  {
    setFullScreenMode(true);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    loadMusic();
  }

  /**
   * Each frame paints synchronously through repaint and serviceRepaints, then yields until 80 ms
   * after the frame began, so the game runs at most about 12.5 frames per second; a slow frame
   * simply runs late and is not caught up.
   */
  public final void run()
  {
    while (running)
    {
    	// A hidden canvas neither paints nor advances frameCount until showNotify clears the flag.
    	if(paused)
    	{
    	  Thread.yield();
    	  continue;	
    	}
    	
      // The deadline is taken before painting, so paint time counts toward the 80 ms budget.
      long frameEnd = System.currentTimeMillis() + 80L;
      repaint();
      serviceRepaints();
      
      while(System.currentTimeMillis() < frameEnd)
        Thread.yield();
        
      frameCount++;
    }
    
    // Reached only after quit clears running; the static Jump.instance is destroyed and released
    // so the thread ends with the application.
    Jump.instance.destroyApp(true);
    Jump.instance = null;
  }

  /**
   * Music is stopped first, and any exception from that is swallowed so running is always cleared.
   */
  private static void quit()
  {
    try
    {
      stopMusic();
    }
    catch (Exception e) { }
    
    running = false;
  }
  
  /**
   * When the canvas is hidden, all held keys are dropped so none stay stuck, and a game in
   * progress moves to the pause menu (menu state 1), so play resumes only through that menu.
   */
  protected final void hideNotify()
  {
    paused = true;
    heldKeys = 0;
    if(screenState == 4)
    {
      setScreen(2);
      setMenuState(1);
    }
    stopMusic();
  }
  
  protected final void showNotify()
  {
    paused = false;
  }
  
  /**
   * previousScreen lets the pause menu return to where it was opened. frameTick and the ending,
   * state and charge timers restart for the new screen.
   */
  public static final void setScreen(int screen)
  {
    // The menu cursor starts at the first entry on every new screen.
    menuIndex = 0;
    previousScreen = screenState;
    screenState = screen;
    frameTick = 0;
    
    // -1 means "not started" for these three timers, and every screen tests for it before starting
    // its own.
    endingPhase = -1;
    stateTimer = -1;
    chargeStartFrame = -1;

  }
  
  protected final void paint(Graphics g)
  {
    // Helpers draw through these static fields, so they hold the current frame's Graphics only
    // while paint runs.
    graphics = g;
    directGraphics = DirectUtils.getDirectGraphics(g);

    g.setFont(font);

    // Must run before any screen logic so every isKeyPressed call this frame sees the same
    // presses.
    updateInput();
      
    switch(screenState)
    {
      case 0:  
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // One loading step per frame; loadStage ends by switching to the intro screen.
        loadStage(levelIndex, frameTick); // 加载关卡
        break;
        
      case 2: paintMenu(); break;
        
      case 3:
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        loadScreen(frameTick);
        break;
        
      // The order matters: the camera moves first so everything draws with this frame's view; the
      // hero moves before sprites; drawSprites after drawMap paints sprites over tiles and
      // rebuilds the visible list that the next frame's collision checks read; the HUD last covers
      // the top and bottom strips.
      case 4:
        updateCamera();
        updateHero();
        updateSprites();
        drawMap();
        updateTimer();
        drawSprites();
        drawHud();
        // The left soft key pauses; previousScreen becomes 4, so the pause menu's resume returns
        // to play.
        if(isKeyPressed(KEY_SOFT_LEFT))
        {
          setScreen(2);
          setMenuState(1);
        }
        break;                
        
      case 9: drawSoundPrompt(); break;
        
      case 10: drawSplash(); break;
        
      // Level intro: bars start at 88 (resetLevel) and shrink 2 px per frame; at 50, after 19
      // frames, the level badge shows for 5 s while fadeLevel rises then falls, then the bars keep
      // shrinking to 0 and play starts.
      case 11:
        updateCamera();
        updateSprites();
        drawMap();
        drawSprites();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 22 + barTop);
        g.fillRect(0, 198 - barBottom, 176, 22 + barBottom);
        g.setColor(255, 255, 255);
        g.drawLine(0, 22 + barTop, 176, 22 + barTop);
        g.drawLine(0, 198 - barBottom, 176, 198 - barBottom);
        // Bars only move while no badge timer is running, which freezes them at 50 during the
        // badge.
        if(stateTimer == -1)
        {
          barTop -= 2;
          barBottom -= 2;
        }
        if(barTop == 50 && stateTimer == -1)
          stateTimer = System.currentTimeMillis();
        // fadeLevel climbs one step on every odd frame for the first 3 s and drops back over the
        // next 2 s; once the badge time is over stateTimer returns to -1 and the bars move again.
        if(stateTimer != -1 && System.currentTimeMillis() - stateTimer < 3000)
        {
          g.drawImage(levelBadge, 95, 118, 0);
          if(fadeLevel < 15 && (frameTick & 0x01) != 0)
            fadeLevel++;
        }
        else if(stateTimer != -1 && System.currentTimeMillis() - stateTimer > 3000 && System.currentTimeMillis() - stateTimer < 5000)
        {
          g.drawImage(levelBadge, 95, 118, 0);
          if(fadeLevel > 0 && (frameTick & 0x01) != 0) 
            fadeLevel--;
        }
        else stateTimer = -1;
        // With the bars fully open the hero starts falling with a forward speed of 512 (2 px per
        // frame). heroState is set to 1 first because setHeroState(4) only acts from states 1 or
        // 2, and lastTickMs is reset so the intro is not counted as play time.
        if(barTop <= 0)
        {
          powerLevel = 25;
          dashSpeed = 0;
          direction = 1;
          Actor.player.flipX = false;
          verticalSpeed = 0;
          barTop = 0;
          barBottom = 0;
          stateTimer = -1;
          elapsedMs = 0;
          lastTickMs = System.currentTimeMillis();
          horizontalSpeed = 512;
          heroState = 1;
          setHeroState(4);
          setScreen(4);
        }
        if(isKeyPressed(KEY_SOFT_LEFT))
        {
          setScreen(2);
          setMenuState(1);
        }
        break;                

      // Level clear: bars grow 4 px per frame until 88 (22 frames from an open view), then the
      // play time shows until the right soft key or 4 s, after which the next level loads or,
      // after the fifth, the ending starts.
      case 12:
        updateCamera();
        drawMap();
        drawSprites();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 22 + barTop);
        g.fillRect(0, 198 - barBottom, 176, 22 + barBottom);
        g.setColor(255, 255, 255);
        g.drawLine(0, 22 + barTop, 176, 22 + barTop);
        g.drawLine(0, 198 - barBottom, 176, 198 - barBottom);
        if(stateTimer == -1)
        {
          barTop += 4;
          barBottom += 4;
          if(barTop >= 88)
            stateTimer = System.currentTimeMillis();
        }
        if(stateTimer != -1)
        {
          // The time shows as m:ss, e.g. elapsedMs 83500 gives 83 s, minute '1' and seconds "23",
          // so "1:23"; only the first character of the minute count is kept.
          int time = (int)(elapsedMs / 1000L);
          timeDigits[0] = String.valueOf(time / 60).charAt(0);
          time = time % 60;
          char[] timeStr = Integer.toString(time).toCharArray();
          if(timeStr.length == 1)
          {
            timeDigits[2] = '0';
            timeDigits[3] = timeStr[0];
          }
          else if(timeStr.length == 2)
          {
            timeDigits[2] = timeStr[0];
            timeDigits[3] = timeStr[1];
          }
          g.drawString("过关", (176 - font.stringWidth("过关")) / 2, 92, Graphics.TOP | Graphics.LEFT);
          drawDigits(g, 70, 112, timeDigits);
          if(isKeyPressed(KEY_SOFT_RIGHT))
          {
            stateTimer = -1;
            // levelIndex 5 means all five levels are done (advanceLevel has already incremented
            // it), so it is reset to 0 and the ending screen follows.
            if(levelIndex == 5)
            {
              levelIndex = 0;
              setScreen(16);
            }
            else setScreen(0);
          }
        }
        // The same advance happens automatically 4 s after the bars close.
        if(stateTimer != -1 && System.currentTimeMillis() - stateTimer > 4000)
        {
          stateTimer = -1;
          if(levelIndex == 5)
          {
            levelIndex = 0;
            setScreen(16);
          }
          else setScreen(0);
        }
        if(isKeyPressed(KEY_SOFT_LEFT))
        {
          setScreen(2);
          setMenuState(1);
        }
        break;
        
      case 13: drawStory(); break;
        
      case 14: drawTip(); break;
        
      case 15: drawTutorialPrompt(); break;
        
      case 16: drawEnding(); break;
    }
    
    // Incremented after the screen logic, so a screen entered through setScreen sees frameTick 1
    // on its first paint, which is why several screens run their setup when frameTick == 1.
    frameTick++;

    // Runs after all screen logic so taps shorter than a frame still counted as presses this frame
    // before their held bit goes.
    clearReleasedKeys();
  }
  
  /**
   * Zero-based index of the current level; the per-level tables used here hold five entries.
   */
  public static int levelIndex = 0;
  
  /**
   * startLevel moves the hero to this point on every respawn.
   */
  public static int checkpointX = 0;
  public static int checkpointY = 0;
  
  public static int endingPhase = -1;
  public static long stateTimer = -1;
  public static int chargeStartFrame = -1;
  /**
   * Stepped between 0 and 15 during the level intro.
   */
  public static byte fadeLevel = 0;
  /**
   * Set by checkTileCollisions: 0x01 means a probe box touched the requested tile type; 0x02 is
   * set by onSpriteCollision when the hero grabs or stands on a sprite.
   */
  public static int collisionFlags = 0;
  /**
   * Column and row at which hasTileOfType stopped scanning; a hit leaves the matching cell here.
   */
  public static int collisionTileX;
  public static int collisionTileY;
  public static Actor hitSprite;
  /**
   * The sprite the hero hangs on or stands on; updateHero clears it each frame except while
   * climbing (state 10), which still needs it when the climb ends.
   */
  public static Actor carrierSprite;
  /**
   * +1 facing right, -1 facing left; it signs the horizontal movement and the camera lead.
   */
  public static int direction = 1;
  /**
   * Hero's x offset from the carrier sprite, recorded when grabbing or landing on it.
   */
  public static int pushOffset = 0;
  public static int heroX, heroY;
  /**
   * 8.8 fixed point: 256 is one pixel per frame; negative vertical speed moves up.
   */
  public static int horizontalSpeed, verticalSpeed;
  /**
   * In whole pixels per frame per frame; shifted into 8.8 where it is applied.
   */
  public static int gravity = 2;
  /**
   * Pixels fallen in states 4 and 5; reaching 440 kills the hero.
   */
  public static int fallDistance = 0;
  /**
   * updateHero sets this to 1 or 2 from powerLevel; applyJumpPreset and the turn also handle 3.
   */
  public static int speedLevel = 1;
  /**
   * Added to powerLevel in the running speed and cleared every frame; tile types 4 and 5 under the
   * feet set it to ±20.
   */
  public static int dashSpeed = 0;
  /**
   * Running momentum: rises by 1 each play frame, clamped to 25..80, and costs 25 per turn.
   */
  public static int powerLevel = 15;
  /**
   * Hero state: 0 running, 1 jump, 2 double jump, 3 rebound after the skill, 4 and 5 falling, 6
   * and 14 deaths that respawn after 3 s, 7 landing, 8 turning, 9 hanging on a sprite's side, 10
   * climbing onto it, 12 the skill, 13 standing on a platform sprite.
   */
  public static int heroState = 1;
  // 是否有二段跳
  public static boolean jumpLocked = false;
  /**
   * updateTimer counts frames while hanging (9) or standing (13) and resets it otherwise; past 20
   * frames a longer idle animation plays, and each 20 frames adds energy.
   */
  public static int stateFrames = 0;
  public static boolean charging = false;
  // 能量
  public static int energy = 100;
  /**
   * Capped at the level's quota so the HUD's remaining count never goes below zero.
   */
  public static int collectedCount = 0;
  /**
   * Frames and stacked icon count for the pickup effect that drawSprites animates.
   */
  public static int effectTimer,effectCount;
  
  /**
   * Largest camera offsets, set by loadMap from the map's pixel size.
   */
  public static int maxCameraX, maxCameraY;
  /**
   * Seconds allowed for the level; a time pickup adds 90.
   */
  public static int timeLimit = 0;
  /**
   * Play time in ms; updateTimer skips gaps over 300 ms, so pauses and loading are not counted.
   */
  public static long elapsedMs = 0;
  public static long lastTickMs = 0;
  public static long nowMs = 0;
  public static int remainingSeconds = 0;
  
  /**
   * Characters m, ':', s, s drawn by drawDigits; the HUD, clear screen and level select all
   * overwrite and draw it.
   */
  public static char[] timeDigits = { '0', ':', '0', '0' };
  
  
  /**
   * Walks the entries from last to first; only active sprites move and then run their behaviour.
   */
  public final void updateSprites()
  {
    for(int i = Actor.entryCount - 1; i >= 0; i--)
    {
      Actor sprite = Actor.entries[i];
      if(sprite.active)
      {
        sprite.updatePosition();
        sprite.updateBehavior();
      }
    }
  }
  
  /**
   * Advances the hero one frame: death countdown, speed and gravity, movement, map edges and tile
   * walls, death checks, ground and sprite support, then the Up and Fire keys and the charged
   * jump.
   */
  public final void updateHero()
  {
    if(heroState != 10)
      carrierSprite = null;

    // In either death state nothing moves; after 3 s from stateTimer, startLevel respawns the hero
    // at the checkpoint.
    if(heroState == 6 || heroState == 14)
    {
      if(System.currentTimeMillis() - stateTimer < 3000)
        return;
      stateTimer = -1;
      startLevel();
      return;
    }
    
    // Power grows one step per frame, e.g. from 25 to 80 in 55 frames; above 30 the jump presets
    // use speed level 2.
    powerLevel = clamp(powerLevel + 1, 25, 80);
    speedLevel = 1;
    if(powerLevel > 30 && powerLevel <= 80)
      speedLevel = 2;
    
    // A negative speed left by a turn decays by 256 (one pixel per frame) each frame back in state
    // 0; only once it is no longer negative does running speed take over.
    if(heroState == 0 && horizontalSpeed < 0)
    {
      horizontalSpeed += 1 << 8;
    }
    else
    {
      if(heroState == 0)
      {
        // Running speed equals (power + dash) / 10 whole pixels per frame in 8.8: power 25 gives
        // 6400 / 2560 = 2, so 512; power 80 with dash 20 gives 10 px per frame.
        horizontalSpeed = ((powerLevel + dashSpeed) << 8) / 2560 << 8;
      }
      if(heroState == 5 || heroState == 7 || heroState == 9)
        horizontalSpeed = 0;
    }
    
    // Gravity adds 512 each frame, and the result stays within -15 and +14 pixels per frame.
    verticalSpeed += gravity << 8;
    verticalSpeed = clamp(verticalSpeed, -15 << 8, 14 << 8);
    
    if(heroState == 4 || heroState == 5)
      fallDistance += verticalSpeed >> 8;
    
    Actor hero = Actor.player;
    // The pre-move position is kept so landing checks can tell whether the feet were above a
    // surface before this frame's move.
    heroX = hero.posX;
    heroY = hero.posY;
    
    // During the skill the hero does not move; when its animation finishes the rebound jump (state
    // 3) starts.
    if(heroState == 12)
    {
      if(hero.finished)
        setHeroState(3);
      return;
    }
    
    // While climbing the hero stays put; when the climb animation ends it steps 10 px forward, and
    // pushOffset is taken from the carrier's edge, before standing in state 13.
    if(heroState == 10)
    {
      if(hero.finished)
      {
        hero.posX += direction * 10;
        pushOffset = direction * 10;
        
        if(carrierSprite != null)
        {
          if(direction == 1)
            pushOffset = carrierSprite.left + 10;
          else
            pushOffset = carrierSprite.right - 10;
        }
        
        setHeroState(13);
      }
      return;
    }
    
    // Moves in 8.8: e.g. posX 100 with speed 512 facing right gives (25600 + 512) >> 8 = 102;
    // addition binds tighter than the shift, and the fraction is dropped every frame.
    hero.posX = (hero.posX << 8) + (direction == 1 ? horizontalSpeed : -horizontalSpeed) >> 8;
    hero.posY = (hero.posY << 8) + verticalSpeed >> 8;
    
    // Dash only lasts one frame unless the ground check below sets it again.
    dashSpeed = 0;
    // The rebound turns into a fall at the frame its vertical speed is exactly 0.
    if(heroState == 3 && verticalSpeed == 0)
      setHeroState(5);
    
    // A jump becomes a fall as soon as it stops rising.
    if((heroState == 1 || heroState == 2) && verticalSpeed >= 0)
      setHeroState(4);
    
    // e.g. at 20, 40 and 60 frames of hanging or standing, energy rises by 5 up to 150.
    if(stateFrames > 0 && (stateFrames % 20) == 0)
    {
      energy += 5;
      energy = Math.min(150, energy);
    }
    
    // Keeps the hero's 8-pixel half width inside the map's left edge.
    if(hero.posX - 8 < 0)
      hero.posX = 8;
    
    // When the lower-left probe touches a solid (type 1) tile, the hero is pushed to 8 px right of
    // that tile's right edge; a hanging hero is exempt.
    if(heroState != 9 && checkTileCollisions(2, 1))
      hero.posX = (collisionTileX + 1) * tileWidth + 8;
    
    if(hero.posX + 8 > mapCols * tileWidth)
      hero.posX = mapCols * tileWidth - 8;
    
    // Same for the lower-right probe: the hero stops 8 px left of the tile's left edge.
    if(heroState != 9 && checkTileCollisions(8, 1))
      hero.posX = collisionTileX * tileWidth - 8;
    
    // Falling 32 px past the map's bottom kills the hero; heroState is set directly so the
    // animation is left as it is, and stateTimer starts the respawn delay only once.
    if(hero.posY - 32 > mapRows * tileHeight && heroState != 6 && heroState != 14)
    {
      heroState = 6;
      hero.looping = false;
      hero.finished = true;
      if(stateTimer == -1)
        stateTimer = System.currentTimeMillis();
      return;
    }
    
    // A fall of 440 px without landing is fatal.
    if(fallDistance >= 440)
    {
      heroState = 6;
      hero.setState(hero.state, false);
      hero.looping = false;
      hero.finished = true;
      if(stateTimer == -1)
        stateTimer = System.currentTimeMillis();
      return;
    }
    
    // Stays true unless one of the feet checks below finds support.
    boolean inAir = true;
    // Feet probe against solid tiles: vertical speed stops, and if the feet were at or above the
    // tile's top before moving, the hero snaps onto it and runs.
    if(checkTileCollisions(32, 1))
    {
      inAir = false;
      if((collisionFlags & 0x01) != 0)
      {
        verticalSpeed = 0;
        if(heroY <= collisionTileY * tileHeight)
        {
          hero.posY = collisionTileY * tileHeight;
          setHeroState(0);
        }
      }
    }
    
    // Feet probe against type 0 tiles: standing on a sprite puts the feet on its top if they were
    // above it before the move; otherwise vertical speed stops and the hero snaps to the row's top
    // if it was above it.
    if(checkTileCollisions(32, 0))
    {
      inAir = false;
      if((collisionFlags & 0x02) != 0 && heroY <= hitSprite.posY + hitSprite.top)
      {
        verticalSpeed = 0;
        hero.posY = hitSprite.posY + hitSprite.top;
      }
      else if((collisionFlags & 0x04) != 0)
      {
        verticalSpeed = 0;
        setHeroState(13);
      }
      else
      {
        verticalSpeed = 0;
        if(heroY <= collisionTileY * tileHeight)
        {
          hero.posY = collisionTileY * tileHeight;
          setHeroState(0);
        }
        
        // Types 4 and 5 push along x whatever the facing: facing left, type 4 gives dash -20, so
        // movement is -(power - 20) / 10, slowing the leftward run by 2 px per frame.
        if(checkTileCollisions(32, 4))
          dashSpeed = direction * 20;
        
        if(checkTileCollisions(32, 5))
          dashSpeed = direction * -20;
      }
    }
    
    // A solid tile above the head while rising stops the rise and puts the feet 36 px below that
    // tile's bottom edge.
    if(checkTileCollisions(16, 1) && verticalSpeed < 0)
    {
      verticalSpeed = 0;
      hero.posY = (collisionTileY + 1) * tileHeight + 36;
    }
    
    // Walking off a ledge: with no support and not already falling or hanging, the hero starts
    // falling; heroState 1 is set first because setHeroState(4) only leaves states 1 or 2.
    if(verticalSpeed >= 0 && inAir && !isJumping())
    {
      heroState = 1;
      setHeroState(4);
    }
    
    // Called only for the sprite side effects of the upper-left and upper-right probes, such as
    // grabbing a sprite's side; the tile result is not used.
    if(isJumping())
      checkTileCollisions(1, 1);
    
    if(isJumping())
      checkTileCollisions(4, 1);
    
    // Tile type 2 under the feet leads to death state 14 and type 3 to state 6, each starting the
    // 3 s respawn timer once.
    if(checkTileCollisions(32, 2) && (collisionFlags & 0x01) != 0)
    {
      setHeroState(14);
      if(stateTimer == -1)
        stateTimer = System.currentTimeMillis();
    }
    
    if(checkTileCollisions(32, 3) && (collisionFlags & 0x01) != 0)
    {
      setHeroState(6);
      if(stateTimer == -1)
        stateTimer = System.currentTimeMillis();
    }
    
    // Up key: turn around, let go of a wall or use a skill
    if(isKeyPressed(KEY_UP))
    {
      // On the ground Up reverses the facing and spends 25 power (not below 25); the negative
      // speed then keeps the hero sliding the old way at 4, 5 or 7 px per frame while the turn
      // animation (state 8) plays.
      if(heroState == 0)
      {
        direction = (direction == 1) ? -1 : 1;
        Actor.player.flipX = !Actor.player.flipX;
        
        powerLevel = Math.max(25, powerLevel - 25);
        
        switch(speedLevel)
        {
          case 1: horizontalSpeed = -1024; break;
          case 2: horizontalSpeed = -1280; break;
          case 3: horizontalSpeed = -1792; break;
        }
        
        setHeroState(8);
      }
      else if(heroState == 13 || heroState == 7)
      {
        direction = (direction == 1) ? -1 : 1;
        Actor.player.flipX = !Actor.player.flipX;
      }
      else if(heroState == 9)
      {
        carrierSprite = null;
        Actor.player.posX -= direction * 8;
        Actor.player.posY += 2;
        setHeroState(5);
      }
      else if(heroState != 0 && heroState != 7 && heroState != 8)
      {
        if(energy >= 5)
        {
          energy -= 5;
          playMusic(1);
          setHeroState(12);
        }
      }
    }
    
    // Fire key: jump, double jump or climb
    if(isKeyPressed(KEY_FIRE))
    {
      // From the ground, landing, turning or standing Fire jumps; hanging it climbs; otherwise it
      // double-jumps for 5 energy if no double jump was used yet.
      if(heroState == 0 || heroState == 13 || heroState == 7 || heroState == 8)
      {
        playMusic(1);
        setHeroState(1);
      }
      else if(heroState == 9)
        setHeroState(10);
      else if(energy >= 5 && !jumpLocked)
      {
        energy -= 5;
        playMusic(1);
        setHeroState(2);
      }
    }
    
    // Holding Fire through a jump (state 1) starts counting frames; leaving state 1 or releasing
    // the key resets the count.
    if(isKeyHeld(KEY_FIRE) && heroState == 1)
    {
      charging = true;
      if(chargeStartFrame == -1)
        chargeStartFrame = frameTick;
    }
    else
    {
      charging = false;
      chargeStartFrame = -1;
    }
    
    // After 5 held frames a still-rising jump gains 4 more px per frame upward; since the count
    // restarts on the next frame, this repeats every 6 frames while Fire is held.
    if(charging && frameTick - chargeStartFrame > 4)
    {
      charging = false;
      chargeStartFrame = -1;
      
      if(verticalSpeed < 0)
        verticalSpeed -= 1 << 10;
    }
  }
  
  /**
   * Each mask bit places a probe box on the player with setBounds, as x offset, y offset, width
   * and height from posX/posY (the way hasTileOfType reads them), tests it for tileType and for
   * sprite overlaps. Bits 0x01 and 0x02 are thin strips left of the upper and lower body, 0x04 and
   * 0x08 the same on the right, 0x20 the lower body down to the feet. The result is true if a tile
   * matched or a sprite handler set 0x02.
   */
  public final boolean checkTileCollisions(int mask, int tileType)
  {
    // Flags and hitSprite reset on every call, so callers must read them right after the call that
    // set them.
    collisionFlags = 0;
    hitSprite = null;
    if((mask & 0x01) != 0)
    {
      Actor.player.setBounds(-6, -30, -2, 15);
      if(hasTileOfType(tileType))
        collisionFlags |= 0x01;
      checkSpriteCollisions(0x01);
    }
    if((mask & 0x02) != 0)
    {
      Actor.player.setBounds(-6, -15, -2, 13);
      if(hasTileOfType(tileType))
        collisionFlags |= 0x01;
      checkSpriteCollisions(0x02);
    }
    if((mask & 0x04) != 0)
    {
      Actor.player.setBounds(6, -30, 2, 15);
      if(hasTileOfType(tileType))
        collisionFlags |= 0x01;
      checkSpriteCollisions(0x04);
    }
    if((mask & 0x08) != 0)
    {
      Actor.player.setBounds(6, -15, 2, 13);
      if(hasTileOfType(tileType))
        collisionFlags |= 0x01;
      checkSpriteCollisions(0x08);
    }
    if((mask & 0x10) != 0)
    {
      Actor.player.setBounds(-6, -15, 12, -15);
      if(hasTileOfType(tileType))
        collisionFlags |= 0x01;
      checkSpriteCollisions(0x10);
    }
    if((mask & 0x20) != 0)
    {
      Actor.player.setBounds(-6, -15, 12, 15);
      if(hasTileOfType(tileType))
        collisionFlags |= 0x01;
      checkSpriteCollisions(0x20);
    }
    return collisionFlags != 0;
  }
  
  /**
   * Reacts to the player's overlap with hitSprite, given the probe bit that found it: grabbing or
   * standing on platform sprites, collecting pickups, touching the exit and showing tutorial tips.
   */
  public final void onSpriteCollision(int type)
  {
    switch(hitSprite.kind)
    {
      case 0:
      case 3:
      case 6:
      case 7:
      case 10:
        
        // Kinds 0, 3, 6, 7 and 10 act as platforms only when they carry more than one parameter,
        // and kind 3 is ignored in its states 10 and 11.
        if(hitSprite.params.length > 1)
        {
          if(hitSprite.kind == 3 && (hitSprite.state == 10 || hitSprite.state == 11))
            return;
          if(type == 0x01 || type == 0x02)
          {
            // Grabbing a sprite's right side needs the hero facing left, its pre-move left edge
            // (heroX - 6) at or right of the sprite's right edge, and the sprite's top within the
            // probe's vertical span; otherwise nothing happens.
            if(direction != -1 || heroX - 6 < hitSprite.posX + hitSprite.right || hitSprite.posY + hitSprite.top < Actor.player.posY + Actor.player.top || hitSprite.posY + hitSprite.top > Actor.player.posY + Actor.player.top + Actor.player.bottom)
              break;
            collisionFlags |= 0x02;
            carrierSprite = hitSprite;
            // The hero hangs 6 px right of the sprite's edge with its feet 28 px below the
            // sprite's top, stops falling and enters state 9.
            Actor.player.posX = hitSprite.posX + hitSprite.right + 6;
            Actor.player.posY = hitSprite.posY + hitSprite.top + 28;
            pushOffset = Actor.player.posX - hitSprite.posX;
            verticalSpeed = 0;
            setHeroState(9);
            return;
          }
          else if(type == 0x04 || type == 0x08)
          {
            // Mirror case for the left side of the sprite while facing right.
            if(direction != 1 || heroX + 6 > hitSprite.posX + hitSprite.left || hitSprite.posY + hitSprite.top < Actor.player.posY + Actor.player.top || hitSprite.posY + hitSprite.top > Actor.player.posY + Actor.player.top + Actor.player.bottom)
              break;
            collisionFlags |= 0x02;
            carrierSprite = hitSprite;
            Actor.player.posX = hitSprite.posX + hitSprite.left - 6;
            Actor.player.posY = hitSprite.posY + hitSprite.top + 28;
            pushOffset = Actor.player.posX - hitSprite.posX;
            verticalSpeed = 0;
            setHeroState(9);
            return;
          }
          else if(type == 0x20 && verticalSpeed >= 0 && hitSprite.params.length > 1)
          {
            // Landing on top needs the feet to have been at or above the sprite's top before this
            // frame's move; a last parameter of 0 makes the hero run on it, anything else makes it
            // stand (state 13).
            if(heroY <= hitSprite.posY + hitSprite.top)
            {
              collisionFlags |= 0x02;
              carrierSprite = hitSprite;
              pushOffset = Actor.player.posX - carrierSprite.posX;
              if(hitSprite.params[hitSprite.params.length - 1] == 0)
                setHeroState(0);
              else setHeroState(13);
              return;
            }
          }
        }
        
        break;
      
      case 1:
        // State 3 pickups count toward the level's quota Actor.crystalQuotas[levelIndex], capped
        // there. When the quota is reached, Actor.levelExit is set to state 0. The floating
        // effect shows at most three icons.
        if(hitSprite.state == 3)
        {
          hitSprite.looping = false;
          hitSprite.setState(0, true);
          
          collectedCount++;
          
          // The cap keeps the HUD's remaining count (quota minus collected) from going below zero.
          collectedCount = Math.min(collectedCount, Actor.crystalQuotas[levelIndex]);
          
          if(collectedCount >= Actor.crystalQuotas[levelIndex])
            Actor.levelExit.setState(0, true);
          
          // Up to three crystal icons stack in the rising effect that drawSprites animates.
          Actor.pickupIcon.active = true;
          
          effectTimer = 0;
          effectCount++;
          
          effectCount = Math.min(effectCount, 3);
          Actor.pickupIcon.setState(4, true);
          
          playMusic(2);
        }
        
        // A state 1 pickup refills energy to the 150 maximum, a state 2 pickup adds 90 s to the
        // limit; both vanish and show their own icon for 10 frames.
        if(hitSprite.state == 1)
        {
          energy = 150;
          hitSprite.looping = false;
          hitSprite.active = false;
          
          Actor.pickupIcon.active = true;
          effectTimer = 0;
          Actor.pickupIcon.setState(5, true);
        }
        if(hitSprite.state == 2)
        {
          timeLimit += 90;
          hitSprite.looping = false;
          hitSprite.active = false;
          
          Actor.pickupIcon.active = true;
          effectTimer = 0;
          Actor.pickupIcon.setState(6, true);
        }
        break;
      
      case 2: break;
      
      // Kind 4 can only be stood on, always in state 13 so the hero does not run on it.
      case 4:
        if(hitSprite.params.length > 1 && type == 0x20 && verticalSpeed >= 0)
        {
          if(hitSprite.params.length > 1 && heroY <= hitSprite.posY + hitSprite.top)
          {
            collisionFlags |= 0x02;
            carrierSprite = hitSprite;
            pushOffset = Actor.player.posX - carrierSprite.posX;
            setHeroState(13);
          }
        }
        break;
      
      case 13:
        // Only an exit in state 0, which the crystal quota opens, ends the level; both it and the
        // hero are deactivated before advanceLevel shows the clear screen.
        if(hitSprite.state == 0)
        {
          hitSprite.active = false;
          Actor.player.active = false;
          advanceLevel();
        }
        break;
      
      case 14:
        // Tips appear only in tutorial mode; params[1] = 1 marks the tip as shown, params[0]
        // selects the stringTable entry, and screen 14 shows it from its first page.
        if(!tutorialEnabled)
          return;

        hitSprite.active = false;
        hitSprite.params[1] = 1;
        tipIndex = hitSprite.params[0];
        scrollIndex = 0;
        setScreen(14);
        break;
    } 
  }

  /**
   * Scans every map cell the player's current bounds cover for tileType. The box spans columns
   * from left / tileWidth up to right / tileWidth, plus one when right has a remainder, e.g. left
   * 94 and right 110 with 16-px tiles cover columns 5 and 6; rows are found the same way. Cells
   * outside the map are skipped.
   */
  public final boolean hasTileOfType(int tileType)
  {
    Actor actor = Actor.player;
    boolean found = false;

    int left = actor.posX + actor.left;
    int right = (actor.posX + actor.left) + actor.right;
    int top = actor.posY + actor.top;
    int bottom = (actor.posY + actor.top) + actor.bottom;
    
    int startCol = left / tileWidth;
    int startRow = top / tileHeight;
    int endCol = right / tileWidth + (right % tileWidth > 0 ? 1 : 0);
    int endRow = bottom / tileHeight + (bottom % tileHeight > 0 ? 1 : 0);
    
    int col, row = 0;
    
    for(col = startCol; col < endCol; col++)
    {
      for(row = startRow; row < endRow; row++)
        if(col >= 0 && col < mapCols && row >= 0 && row < mapRows)
          if(tileFlags[row * mapCols + col] == tileType)
          {
            found = true;
            // This break only leaves the row loop; the check after it stops the column loop, so
            // the hit cell's column and row are what remain.
            break;
          }

      if(found)
        break;
    }
    
    // On a miss these keep the loops' final values, not a real cell.
    collisionTileX = col;
    collisionTileY = row;

    return found;
  }
  
  /**
   * Only sprites in visibleEntries are tested. drawSprites rebuilds that list each frame, so during
   * play the hero collides with the previous frame's list.
   */
  public final boolean checkSpriteCollisions(int type)
  {
    boolean success = false;
    
    Actor actor = Actor.player;
    int left = actor.posX + actor.left;
    int right = actor.posX + actor.left + actor.right;
    int top = actor.posY + actor.top;
    int bottom = actor.posY + actor.top + actor.bottom;
    
    for(int i = 0; i < Actor.visibleCount; i++)
    {
      Actor other = Actor.visibleEntries[i];
      // Every overlapping active sprite other than the player is handled in list order, and
      // hitSprite ends as the last one; the other sprite's box runs from posX + left to posX +
      // right and posY + top to posY + bottom.
      if(other != actor && other.active)
        if(rectsOverlap(left, top, right, bottom, other.posX + other.left, other.posY + other.top, other.posX + other.right, other.posY + other.bottom))
        {
          hitSprite = other;
          onSpriteCollision(type);
          success = true;
        }
    }
    
    return success;
  }
  
  // Rectangles are given by their edges (left, top, right, bottom)
  public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2)
  {
    return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
  }
  
  // Sets 8.8 fixed point speeds for a jump of the given height and distance
  public static final void setJumpVelocity(int jumpHeight, int jumpSpeed)
  {
    int height = jumpHeight << 8;
    int speed = jumpSpeed << 8;
    int step = 0;
    int acceleration = gravity << 8;
    int velocity = acceleration;
    
    // Counts the frames needed to rise the given height when the upward speed loses one gravity
    // step per frame: for 45 px with gravity 2, steps add 512, 1024, ... and pass 11520 after 7
    // frames.
    while(height > 0)
    {
      height -= velocity;
      velocity += acceleration;
      step++;
    }
    
    // step << 9 is step times a gravity of 2 in 8.8, the starting speed gravity cancels in step
    // frames: 7 steps give -3584, 14 px per frame upward.
    verticalSpeed = -(step << 9);
    // For 60 px and 7 steps: 15360 / 3584 = 4, shifted to 1024, 4 px per frame; the division
    // truncates to whole pixels.
    horizontalSpeed = speed / (step << 9) << 8;
  }
  
  /**
   * Preset 1 is the jump, 2 the double jump and 3 the rebound; the speed level picks height and
   * distance, e.g. level 2 turns the jump into 45 px up with 90 px of distance.
   */
  public static final void applyJumpPreset(int preset)
  {
    switch(speedLevel)
    {
      case 1:
        switch(preset)
        {
          case 1:
            setJumpVelocity(45, 60);
            break;
            
          case 2:
            setJumpVelocity(30, 60);
            break;
            
          case 3:
            setJumpVelocity(60, 90);
            break;
        }
        break;
        
      case 2:
        switch(preset)
        {
          case 1:
            setJumpVelocity(45, 90);
            break;
            
          case 2:
            setJumpVelocity(30, 60);
            break;
            
          case 3:
            setJumpVelocity(60, 90);
            break;
        }
        break;
        
      case 3:
        switch(preset)
        {
          case 1: 
            setJumpVelocity(45, 90);
            break;
            
          case 2: 
            setJumpVelocity(30, 90);
            break;
            
          case 3: 
            setJumpVelocity(60, 90);
            break;
        }
        break;
    }
  }
  
  /**
   * Moves the hero into a new state only from the states each case accepts, resetting jump and
   * fall bookkeeping and choosing the player's animation through Actor.player.setState; updateHero
   * calls several cases every frame, so they must be safe to repeat.
   */
  public static final void setHeroState(int state)
  {
    switch(state)
    {
      // Grounding is requested every frame the feet are supported, so a landing from a fall plays
      // animation 2 as state 7 first, and states 7 and 8 become running only once their animation
      // has finished.
      case 0:
        if(heroState == 4 || heroState == 5)
        {
          jumpLocked = false;
          heroState = 7;
          
          verticalSpeed = 0;
          fallDistance = 0;
          Actor.player.looping = false;
          Actor.player.setState(2, true);
          
          if(heroState == 3)
            powerLevel = Math.max(0, powerLevel - 5);
        }
        else if(heroState == 7 || heroState == 8)
        {
          if(Actor.player.finished)
          {
            jumpLocked = false;
            heroState = 0;
            verticalSpeed = 0;
            fallDistance = 0;
            Actor.player.looping = true;
            Actor.player.setState(3, true);
          }
        }
        else
        {
          jumpLocked = false;
          heroState = 0;
          verticalSpeed = 0;
          fallDistance = 0;
          Actor.player.looping = true;
          Actor.player.setState(3, false);
        }
        
        return;
      
      // 向上跳
      case 1:
        // A jump starts only from running, standing or turning; callers handle the other states.
        if(heroState == 0 || heroState == 13 || heroState == 8)
        {
          jumpLocked = false;
          heroState = 1;
          
          dashSpeed = 0;
          
          applyJumpPreset(state);
          Actor.player.looping = false;
          Actor.player.setState(0, true);
        }
        return;
      
      // 二段跳
      case 2:
        // Only the lock limits the double jump; updateHero checks energy and the other states.
        if(!jumpLocked)
        {
          jumpLocked = true;
          heroState = 2;
          
          dashSpeed = 0;
          
          applyJumpPreset(state);
          Actor.player.looping = false;
          Actor.player.setState(10, true);
        }
        return;
      
      case 3:
        // The rebound follows the skill only: it reverses the facing, jumps with preset 3 and
        // costs 5 power, which the next updateHero clamps back to at least 25.
        if(heroState == 12)
        {
          jumpLocked = false;
          heroState = 3;
          direction = (direction == 1) ? -1 : 1;
          Actor.player.flipX = !Actor.player.flipX;
          applyJumpPreset(state);
          
          powerLevel -= 5;
          
          Actor.player.looping = false;
          Actor.player.setState(0, true);
        }
        return;
      
      // 下落
      case 4:
        // Only a jump can become a fall, and the fall distance starts counting from here.
        if(heroState == 1 || heroState == 2)
        {
          fallDistance = 0;
          
          heroState = 4;
          Actor.player.looping = false;
          Actor.player.setState(1, true);
        }
        return;
      
      // Accepted from any state and also resets the fall distance and the double-jump lock.
      case 5:
        fallDistance = 0;
        jumpLocked = false;
        heroState = 5;
        
        Actor.player.looping = false;
        Actor.player.setState(1, true);
        return;
      
      // 死亡
      case 6:
        jumpLocked = false;
        heroState = 6;
        
        Actor.player.looping = false;
        Actor.player.setState(14, false);
        return;
      
      // 翻身
      case 8:
        jumpLocked = false;
        heroState = 8;
        
        Actor.player.looping = false;
        Actor.player.setState(5, true);
        return;
      
      // First contact plays the grab animation; while hanging, once it finishes the idle loop
      // switches to animation 13 after 20 frames, else 11.
      case 9:
        if(heroState != 9)
        {
          jumpLocked = false;
          heroState = 9;
          
          Actor.player.looping = false;
          Actor.player.setState(7, false);
          
        }
        else
        {
          if(Actor.player.finished)
          {
            if(stateFrames > 20)
            {
              Actor.player.looping = true;
              Actor.player.setState(13, true);
            }
            else
            {
              Actor.player.looping = true;
              Actor.player.setState(11, true);
            }
          }
        }
        return;
      
      // Climbing can start only from hanging.
      case 10:
        if(heroState == 9)
        {
          heroState = 10;
          
          Actor.player.looping = false;
          Actor.player.setState(8, true);
        }
        return;
      
      case 11:
        jumpLocked = false;
        heroState = 11;
        
        Actor.player.looping = true;
        Actor.player.setState(4, true);
        return;
      
      case 12:
        // The skill cannot start from running, standing or turning.
        if(heroState != 0 && heroState != 13 && heroState != 8)
        {
          heroState = 12;
          
          Actor.player.looping = false;
          Actor.player.setState(9, true);
        }
        return;
      
      // Standing stops all motion; after a fall the landing animation plays first as state 7, and
      // it becomes state 13 only when that animation finishes.
      case 13:
        jumpLocked = false;
        fallDistance = 0;
        verticalSpeed = 0;
        horizontalSpeed = 0;
        
        if(heroState == 4 || heroState == 5)
        {
          heroState = 7;
          
          Actor.player.looping = false;
          Actor.player.setState(2, true);
          
          if(heroState == 3)
            powerLevel = Math.max(0, powerLevel - 5);
        }
        else if(heroState == 7)
        {
          if(Actor.player.finished)
          {
            heroState = 13;
            
            Actor.player.looping = true;
            Actor.player.setState(4, true);
          }
        }
        else
        {
          // Otherwise the idle animation depends on how long the hero has stood: 6 after 20
          // frames, else 4.
          if(stateFrames > 20)
          {
            heroState = 13;
            
            Actor.player.looping = true;
            Actor.player.setState(6, false);
          }
          else
          {
            heroState = 13;
            
            Actor.player.looping = true;
            Actor.player.setState(4, false);
          }
        }
        return;
      
      case 14:
        jumpLocked = false;
        heroState = 14;
        
        Actor.player.looping = false;
        Actor.player.setState(15, false);
        return;
    }
  }
  
  /**
   * True while falling or hanging, the states where the hero is not driven by a fresh jump.
   */
  public static final boolean isJumping()
  {
    return heroState == 4 || heroState == 5 || heroState == 9;
  }
  
  /**
   * Centres a 176-pixel view on the hero with a 30-pixel lead in the facing direction, clamps it
   * to the map and moves at most cameraSpeed per axis per frame: hero x 300 facing right gives
   * target 242, and a camera at 200 moves to 208.
   */
  public static final void updateCamera()
  {
    Actor hero = Actor.player;
    int posX = hero.posX + direction * 30;
    int posY = hero.posY;
    
    targetCameraX = posX - (176 / 2);
    // The playfield is 176 pixels square (rows 22 to 198), so both axes centre with 88.
    targetCameraY = posY - (176 / 2);
    
    targetCameraX = clamp(targetCameraX, 0, maxCameraX);
    targetCameraY = clamp(targetCameraY, 0, maxCameraY);
    
    if(cameraX < targetCameraX)
    {
      cameraX += cameraSpeed;
      if(cameraX > targetCameraX)
        cameraX = targetCameraX;
    }
    
    if(cameraX > targetCameraX)
    {
      cameraX -= cameraSpeed;
      if(cameraX < targetCameraX)
        cameraX = targetCameraX;
    }
    
    if(cameraY < targetCameraY)
    {
      cameraY += cameraSpeed;
      if(cameraY > targetCameraY)
        cameraY = targetCameraY;
    }
    
    if(cameraY > targetCameraY)
    {
      cameraY -= cameraSpeed;
      if(cameraY < targetCameraY)
        cameraY = targetCameraY;
    }
    
    // Snapping last overrides the eased step above.
    if(cameraReset)
    {
      cameraX = targetCameraX;
      cameraY = targetCameraY;
      cameraReset = false;
    }
  }
  
  /**
   * max is tested first, so if min exceeds max the result is max.
   */
  public static final int clamp(int value, int min, int max)
  {
    if(value > max)
      return max;
    
    if(value < min)
      return min;
    
    return value;
  }
  
  public final void updateTimer()
  {
    // stateFrames ends the frame at 0 unless the hero hangs or stands, so it measures an unbroken
    // stay in those states.
    stateFrames++;
    
    if(heroState != 13 && heroState != 9)
      stateFrames = 0;
    
    nowMs = System.currentTimeMillis();
    long deltaMs = nowMs - lastTickMs;
    lastTickMs = nowMs;
    
    // A gap over 300 ms, such as after loading, pausing or the intro, is skipped and not counted
    // as play time.
    if(deltaMs > 300)
      return;
    
    elapsedMs += deltaMs;
    // e.g. a 180 s limit after 95.4 s leaves 84 s, shown as "1:24".
    remainingSeconds = (int)(timeLimit - elapsedMs / 1000L);
    if(remainingSeconds <= 0)
    {
      remainingSeconds = 0;
      // Called every frame once time is out; onTimeUp keeps an existing respawn timer, so the 3 s
      // delay is not restarted.
      onTimeUp();
    }
    timeDigits[0] = String.valueOf(remainingSeconds / 60).charAt(0);
    
    remainingSeconds = remainingSeconds % 60;
    char[] remainingSecondsStr = Integer.toString(remainingSeconds).toCharArray();
    if(remainingSecondsStr.length == 1)
    {
      timeDigits[2] = '0';
      timeDigits[3] = remainingSecondsStr[0];
    }
    else if(remainingSecondsStr.length == 2)
    {
      timeDigits[2] = remainingSecondsStr[0];
      timeDigits[3] = remainingSecondsStr[1];
    }
  }
  
  /**
   * A faster time replaces the stored best only when that best is nonzero; the level index then
   * advances, maxLevel unlocks the next of the first five, the clear screen follows, and the
   * records are saved.
   */
  public static final void advanceLevel()
  {
    if(elapsedMs / 1000L < bestTimes[levelIndex] && bestTimes[levelIndex] != 0)
      bestTimes[levelIndex] = (int)(elapsedMs / 1000L);

    levelIndex++;

    if(levelIndex == 5)
    {
      setScreen(12);
    }
    else
    {
      if(levelIndex > maxLevel)
        maxLevel = levelIndex;
      setScreen(12);
    }
    
    saveRecords(false);
  }
  
  /**
   * Kills the hero by setting state 6 directly, leaving the animation unchanged; updateHero
   * respawns it 3 s after stateTimer.
   */
  public static final void onTimeUp()
  {
    heroState = 6;
    Actor.player.looping = false;
    Actor.player.finished = true;
    
    if(stateTimer == -1)
      stateTimer = System.currentTimeMillis();
  }
  
  /**
   * Respawn: restores power, energy, counters, facing, the level's time limit and all sprites,
   * puts the hero at the checkpoint and starts it falling forward at 2 px per frame.
   */
  public static final void startLevel()
  {
    cameraReset = true;
    powerLevel = 25;
    dashSpeed = 0;
    direction = 1;
    Actor.player.flipX = false;
    verticalSpeed = 0;
    stateFrames = 0;
    timeLimit = Actor.timeLimits[levelIndex];
    energy = 150;
    collectedCount = 0;
    elapsedMs = 0;
    lastTickMs = System.currentTimeMillis();
    effectTimer = 0;
    effectCount = 0;
    
    Actor.player.posX = checkpointX;
    Actor.player.posY = checkpointY;
    
    heroState = 1;
    horizontalSpeed = 512;
    setHeroState(4);
    
    Actor.resetAll();
    Actor.pickupIcon.active = false;
  }
  
  // Main Menu
  public static int menuIndex = 0;
 
  /**
   * Y of the first line of scrolling text; menu changes reset it to 176, and the ending sets it to
   * 198 before each text.
   */
  private static int textY = 176;
  /**
   * Menu codes: 0 main, 1 pause, 2 quit confirm, 4 help, 5 credits, 6 level select.
   */
  public static int menuState = 0;
  public static int scrollIndex = 0;
  public static int tipIndex;
  
  static final int MENU_MAIN = 0;
  static final int MENU_CONFIRM = 2;
  static final int MENU_LEVELS = 6;
  private static void setMenuState(int state)
  {
    menuState = state;
    menuIndex = 0;

    if(state == MENU_MAIN)
    {
      // Called for its side effect: loadRecords refreshes maxLevel and bestTimes from storage
      // before the main menu shows them.
      hasSavedRecords();
    }

    textY = 176;
  }
  
  private static void navigateMenu(int count)
  {
    if(isKeyPressed(KEY_DOWN) || isKeyPressed(KEY_RIGHT))
      menuIndex++;
    else if(isKeyPressed(KEY_UP) || isKeyPressed(KEY_LEFT))
      menuIndex--;
    // Wraps the cursor into 0..count-1, e.g. with 5 items, Up from 0 gives -1, and (-1 + 5) % 5 =
    // 4.
    menuIndex = (menuIndex + count) % count;
  }
  
  // Common Graphics
  public static Image titleImage;
  public static Image menuImage;
  public static Image fontImage;
  public static Image mapBackground;
  public static Image[] levelIcons;
  
  public static final void drawRegion(Image src, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor)
  {
    drawRegionRotated(directGraphics, src, srcX, srcY, srcW, srcH, transform, x, y, anchor);
  }
  
  /**
   * Images for the title, menus and HUD; a failed load is printed and the remaining images stay
   * unloaded.
   */
  public static final void loadImages()
  {
    try
    {
      titleImage = Image.createImage("/fengmian.png");
      menuImage = Image.createImage("/caidan1.png");
      fontImage = Image.createImage("/ziti.png");
      mapBackground = Image.createImage("/jiludi.png");
      
      levelIcons = new Image[5];
      for(int i = 0; i < 5; i++)
        levelIcons[i] = Image.createImage("/j" + (i + 1) + ".png");

      energyImage = Image.createImage("/energy.png");
      digitImage = Image.createImage("/shuzi.png");
      crystalImage = Image.createImage("/zhuanshi.png");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Drops the menu images before a level loads, then gives the garbage collector a pause to
   * reclaim them.
   */
  public static final void unloadImages()
  {
    titleImage = menuImage = fontImage = mapBackground = null;
    
    if(levelIcons != null)
      for(int i = 0; i < 5; i++)
        levelIcons[i] = null;
    
    levelIcons = null;
    gcPause();
  }
  
  // Main Menu:
  public final void paintMenu()
  {
    int i;
    
    switch(menuState)
    {
      case MENU_MAIN:
        navigateMenu(5);
        i = menuIndex;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(titleImage, 0, 22, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        // Each main menu label is a 38-pixel slice of fontImage, selected by the cursor position.
        drawRegion(fontImage, 38 * i, 0, 38, 10, Sprite.TRANS_NONE, 68, 182, Graphics.TOP | Graphics.LEFT);
        if(isSelectPressed())
          switch(i)
          {
            // Items: new game (tutorial prompt, then story, then level 0), help, level select,
            // credits and quit.
            case 0:
              levelIndex = 0;
              setScreen(15);
            break;
            case 1:
              // Resetting frameTick makes the help screen see 1 on its next paint, when it wraps
              // its text.
              frameTick = 0;
              scrollIndex = 0;
              setMenuState(4);
              break;
            case 2:
              setMenuState(MENU_LEVELS);
              break;
            case 3:
                frameTick = 0;
                setMenuState(5);
              break;
            case 4:
              setMenuState(MENU_CONFIRM);
              break;
          }
        break;
      
      // Pause menu, centred from its image's size; the arrow moves 24 px per item among resume,
      // sound toggle and return to title.
      case 1:
        i = (176 - returnMap.getWidth()) / 2;
        int j = (220 - returnMap.getHeight()) / 2;

        graphics.drawImage(returnMap, i, j, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(returnArrow, i + 8, (j + 14) + menuIndex * 24, Graphics.TOP | Graphics.LEFT);
        drawRegion(backButtons, 0, 0, 65, 18, Sprite.TRANS_NONE, i + 17, j + 15, Graphics.TOP | Graphics.LEFT);
        drawRegion(backButtons, 65, 0, 29, 18, Sprite.TRANS_NONE, i + 23, j + 39, Graphics.TOP | Graphics.LEFT);

        // The sound switch shows the label for its current setting.
        if(soundOn)
          drawRegion(backButtons, 97, 0, 12, 18, Sprite.TRANS_NONE, i + 60, j + 39, Graphics.TOP | Graphics.LEFT);
        else drawRegion(backButtons, 114, 0, 13, 18, Sprite.TRANS_NONE, i + 60, j + 39, Graphics.TOP | Graphics.LEFT);
        drawRegion(backButtons, 1, 0, 30, 18, Sprite.TRANS_NONE, i + 10, j + 63, Graphics.TOP | Graphics.LEFT);
        drawRegion(backButtons, 132, 0, 43, 18, Sprite.TRANS_NONE, i + 42, j + 63, Graphics.TOP | Graphics.LEFT);
        navigateMenu(3);
        if(isSelectPressed())
          if(menuIndex == 0)
            setScreen(previousScreen);
          else if(menuIndex == 1)
          {
            soundOn = !soundOn;
            if(soundOn)
              playMusic(musicTrack);
            else stopMusic();
          }
          else setScreen(3);

        if(isCancelPressed())
        {
          setScreen(previousScreen);
        }
        break;
      
      case MENU_CONFIRM:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        drawOutlinedText(graphics, "确认要退出游戏？", 
                         88, 110, Graphics.TOP | Graphics.HCENTER);
        drawYesNo();
        if(isCancelPressed())
        {
          setMenuState(MENU_MAIN);
        }
        else if(isSelectPressed())
          quit();
        break;
      
      case 4:
        if(frameTick == 1)
          wrapText(stringTable[8], 146);
        
        int lineY = 0;

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("～游戏帮助～", (176 - font.stringWidth("～游戏帮助～")) / 2, 4, Graphics.TOP | Graphics.LEFT);
        for(i = scrollIndex; i < scrollIndex + 11 && i <= textLines.length - 1; i++)
        {
          if(textLines[i] != null)
          {
            if(textLines[i].equals("$"))
            {
              System.out.println(i);
              
              switch(i)
              {
                case 17:
                  graphics.drawImage(crystalImage, 5, 20 + (i - scrollIndex) * 16, Graphics.TOP | Graphics.LEFT);
                  break;
                  
                case 19:
                  drawDigits(graphics, 5, 20 + (i - scrollIndex) * 16, new char[] { '3', ':', '0', '0' });
                  break;
                  
                case 22: 
                  graphics.drawImage(energyImage, 5, 20 + (i - scrollIndex) * 16, Graphics.TOP | Graphics.LEFT);
                  break;
              }
            }
            else 
            {
              graphics.drawString(textLines[i], 5, 20 + (i - scrollIndex) * 16, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
        
        if(scrollIndex > 0)
          drawRegion(menuImage, 8, 0, 7, 13, Sprite.TRANS_NONE, 79, 206, Graphics.TOP | Graphics.LEFT);
        if(scrollIndex < textLines.length - 11)
          drawRegion(menuImage, 0, 0, 7, 13, Sprite.TRANS_NONE, 89, 206, Graphics.TOP | Graphics.LEFT);
        if(isKeyPressed(KEY_LEFT))
        {
          // A page move past either end is undone, so the scroll stays on a valid page start.
          scrollIndex -= 11;
          if(scrollIndex < 0)
            scrollIndex += 11;
        }
        if(isKeyPressed(KEY_RIGHT))
        {
          scrollIndex += 11;
          if(scrollIndex > textLines.length - 1)
            scrollIndex -= 11;
        }
        if(isSelectPressed() || isCancelPressed())
          setMenuState(MENU_MAIN);
        break;
        
      // Credits are wrapped every frame and scroll up 1 px per frame; only lines between y 20 and
      // 180 are drawn.
      case 5:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        drawButtons(176, 220, 0, 1, 0, 3);    

        graphics.setColor(0xffffff);
        wrapText("《魔法石》||游戏功略:|访问games.example|内容提供:|示例工作室|示例发行商代理发行|客服联系人:张三|电话:0000000000|email:support@publisher.example", 
         156);
        textY--;
        for(i = 0, lineY = textY; i < textLines.length; i++, lineY += 16)
        {
          if(lineY <= 180 && lineY >= 20)
            graphics.drawString(
            textLines[i], 88 - 
                      graphics.getFont().stringWidth(textLines[i]) / 2, lineY, Graphics.TOP | Graphics.LEFT);
        }
        if(isSelectPressed() || isCancelPressed())
        {
          setMenuState(MENU_MAIN);
        }
        break;
        
      // Level select lists levels 0..maxLevel; the arrows appear only when more than one is
      // unlocked, and the level's best time shows below its icon.
      case MENU_LEVELS:
        navigateMenu(maxLevel + 1);
        i = menuIndex;

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(mapBackground, 0, 65, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(levelIcons[i], 23, 90, Graphics.TOP | Graphics.LEFT);
        if(maxLevel > 0)
        {
          drawRegion(menuImage, 8, 0, 7, 13, Sprite.TRANS_NONE, 4, 108, Graphics.TOP | Graphics.LEFT);
          drawRegion(menuImage, 0, 0, 7, 13, Sprite.TRANS_NONE, 162, 108, Graphics.TOP | Graphics.LEFT);
        }
        
        // A best time of 180 s shows as "3:00".
        int timeSeconds = bestTimes[i];
        timeDigits[0] = String.valueOf(timeSeconds / 60).charAt(0);
        timeSeconds = timeSeconds % 60;
        char[] timeStr = Integer.toString(timeSeconds).toCharArray();
        if(timeStr.length == 1)
        {
          timeDigits[2] = '0';
          timeDigits[3] = timeStr[0];
        }
        else if(timeStr.length == 2)
        {
          timeDigits[2] = timeStr[0];
          timeDigits[3] = timeStr[1];
        }
          drawDigits(graphics, 68, 143, timeDigits);
        drawYesNo();
        if(isSelectPressed())
          {
          levelIndex = i;
          // Choosing a level here turns tutorial tips off.
          tutorialEnabled = false;
          setScreen(0);
        }
        if(isCancelPressed())
        setMenuState(MENU_MAIN);
        break;
    }
  }
  
  
  // Game Graphics
  public static int maxLevel = 0;
  /**
   * Stays open from loadStage's step 2 through step 5, since the map, sprites and sprite
   * definitions are read from it in order.
   */
  public static DataInputStream levelStream;
  /**
   * Strings from the data header: tileset file names, help, tips and ending texts, looked up by
   * index.
   */
  public static String[] stringTable;
  public static int[] headerOffsets;
  public static int mapCols, mapRows;
  public static int tileWidth, tileHeight;
  /**
   * Row-major, mapCols by mapRows; -1 marks an empty cell and the low 10 bits index the tileset.
   */
  public static short[] tileIds;
  /**
   * Per-cell collision types compared by hasTileOfType.
   */
  public static byte[] tileFlags;
  static private Image tilesetImage;
  public static int tilesetIndex = 0;
  private static int tilesPerRow;
  /**
   * Best time per level in seconds, 180 until a record is loaded.
   */
  public static int[] bestTimes = { 180, 180, 180, 180, 180 };
  
  /**
   * Rebuilds visibleEntries, the list collisions read, from active on-screen sprites with shown
   * set. They are sorted by posY so lower sprites paint on top. Kinds in Actor.backLayerKinds paint
   * first, then those in Actor.middleLayerKinds, then the rest.
   */
  public final void drawSprites()
  {
    Actor.visibleCount = 0;
    
    Actor sprite;
    for(int i = 0; i < Actor.entryCount; i++)
    {
      sprite = Actor.entries[i];
      if(sprite.active && sprite.onScreen && sprite.shown)
      {
        int j;
        
        // Insert sorted by vertical position
        for( j = 0; j < Actor.visibleCount && Actor.visibleEntries[j].posY < sprite.posY; j++)
        {
          
        }
        for(int k = Actor.visibleCount; k > j; k--)
          Actor.visibleEntries[k] = Actor.visibleEntries[k - 1];
        
        Actor.visibleEntries[j] = sprite;
        Actor.visibleCount++;
      }
    }
    
    for(int i = 0; i < Actor.visibleCount; i++)
    {
      sprite = Actor.visibleEntries[i];
      if(containsValue(sprite.kind, Actor.backLayerKinds))
        sprite.paint(graphics, cameraX, cameraY);
    }
    
    for(int i = 0; i < Actor.visibleCount; i++)
    {
      sprite = Actor.visibleEntries[i];
      if(containsValue(sprite.kind, Actor.middleLayerKinds))
        sprite.paint(graphics, cameraX, cameraY);
    }
    
    for(int i = 0; i < Actor.visibleCount; i++)
    {
      sprite = Actor.visibleEntries[i];
      
      if(containsValue(sprite.kind, Actor.backLayerKinds) || containsValue(sprite.kind, Actor.middleLayerKinds))
        continue;
      
      // Kind 2 sprites also draw the pickup icon rising 1 px per frame above them.
      if(sprite.kind == 2)
      {
        sprite.paint(graphics, cameraX, cameraY);
        
        if(Actor.pickupIcon.active)
        {
          if(Actor.pickupIcon.state == 4)
          {
            // A crystal pickup stacks effectCount icons 12 px apart and ends after effectCount *
            // 10 frames, e.g. two crystals show for 20 frames; other pickups end after 10 frames.
            effectTimer++;
            
            for(int j = 0; j < effectCount; j++)
            {
              Actor.pickupIcon.sprites.draw(graphics, 
              sprite.posX - cameraX, sprite.posY - 28 - cameraY - effectTimer - j * 12, 
              false, false, Actor.pickupIcon.frame);
              
              if(effectTimer == effectCount * 10)
              {
                Actor.pickupIcon.active = false;
                effectCount = 0;
              }
            }
          }
          else
          {
            Actor.pickupIcon.sprites.draw(graphics, 
            sprite.posX - cameraX, sprite.posY - 28 - cameraY - effectTimer, 
            false, false, Actor.pickupIcon.frame);
            effectTimer++;
            if(effectTimer == 10)
              Actor.pickupIcon.active = false;
          }
        }
      }
      else
      {
        sprite.paint(graphics, cameraX, cameraY);
      }
    }
    
    // Every entry advances its animation, drawn or not, so off-screen animations stay in step.
    for(int i = 0; i < Actor.entryCount; i++)
    {
      Actor.entries[i].advanceFrame();
    }
  }
  
  public final boolean containsValue(int target, int[] array)
  {
    for(int i = 0, len = array.length; i < len; i++)
      if(target == array[i])
        return true;
    return false;
  }
  
  /**
   * Covers the strips above and below the playfield, then draws the crystals left, the time and
   * the energy bar.
   */
  public final void drawHud()
  {
    graphics.setColor(0, 0, 0);
    
    graphics.fillRect(0, 0, 176, 22 + barTop);
    graphics.fillRect(0, 198 - barBottom, 176, 22);
    
    graphics.drawImage(crystalImage, 6, 5, Graphics.TOP | Graphics.LEFT);
    drawNumber(graphics, 25, 4, Actor.crystalQuotas[levelIndex] - collectedCount);
    
    drawDigits(graphics, 116, 4, timeDigits);

    graphics.setClip(0, 206, 176, 20);
    graphics.drawImage(energyImage, 0, 206, Graphics.TOP | Graphics.LEFT);
    
    // The energy image is drawn whole, then black covers the empty part: energy 75 leaves 88 px of
    // the bar visible.
    graphics.setClip(energy * 176 / 150, 206, 
    176 - energy * 176 / 150, 20);

    graphics.fillRect(energy * 176 / 150, 207, 
    176 - energy * 176 / 150, 4);
    
  }
  
  public static Image energyImage;
  public static Image digitImage;
  public static Image crystalImage;
  
  /**
   * digitImage is a strip of 8-pixel glyphs in character order starting at '/', so character c
   * sits at (c - '/') * 8 and ':' follows '9'; each cell is clipped to 8 by 14 pixels, 9 px apart,
   * and the caller's clip is restored.
   */
  public final void drawDigits(Graphics g, int x, int y, char[] digits)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    
    for(int i = 0; i < digits.length; i++)
    {
      g.setClip(x + i * 9, y, 8, 14);
      g.drawImage(digitImage, x + i * 9 - (digits[i] - '/') * 8, y, Graphics.TOP | Graphics.LEFT);
    }
    
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  public final void drawNumber(Graphics g, int x, int y, int value)
  {
    drawDigits(g, x, y, Integer.toString(value).toCharArray());
  }
  
  /**
   * The story is wrapped once on its first frame, then scrolls up 2 px per frame; once every line
   * has passed y 110, or on select or cancel, the first level loads.
   */
  public final void drawStory()
  {
    if(frameTick == 1)
    {
      wrapText("    《世界档案》第745卷(封):|千年前世界上曾经出现过一枚奇异石头，借助这块石头的力量可以跨越时空，穿梭古今，甚至可以通过时间的缝隙进入另外一个未知世界。近千年来围绕着这块石头展开了一次又一次的争夺，原本灰褐色的石头在血和生命的洗礼下逐渐变成了血红色，被后世称为“血红的嗜魂石”。|在725年前的一次争夺中，由于参加的争夺者战斗所造成的威力过于强大，导致“血红的嗜魂石”在争夺中破碎，数百碎片向四面八方如流星般的飞走，落入世界的各个角落。…………\n\n《人物资料》017(密)|琳娜：金色长发，皮肤陶瓷般洁白无瑕，星辰般的双眸夺人心魄。身手矫捷，迅捷无比。|职业：宝藏猎人。|关注：拥有一枚罕见的魔法石，通过魔法石能够在限定的时间内进出一些奇异空间获取空间内的宝物，该块魔法石极有可能是“血红嗜魂石碎片”。", 156);
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 220);
    graphics.setColor(0xFFFFFF);
    textY -= 2;
    int i = 0;
    for(int lineY = textY; i < textLines.length; i++, lineY += 16)
    {
      if(lineY <= 205 && lineY >= 15)
        graphics.drawString(textLines[i], 5, lineY, Graphics.TOP | Graphics.LEFT);
    }
    if(textY <= 110 - textLines.length * 16)
      setScreen(0);
    if(isSelectPressed() || isCancelPressed())
      setScreen(0);
  }
  
  /**
   * Shows a tip two lines per page in the panel above the bottom strip; Fire turns the page, and
   * after the last page play resumes.
   */
  public final void drawTip()
  {
    int panelY = 198 - helpImage.getHeight();
    graphics.drawImage(helpImage, 0, panelY, Graphics.TOP | Graphics.LEFT);
    wrapText(stringTable[tipIndex], 155);
    for(int i = scrollIndex; i < scrollIndex + 2 && i <= textLines.length - 1; i++)
      if(textLines[i] != null)
      {
        graphics.setClip(0, panelY, helpImage.getWidth(), helpImage.getHeight());
        graphics.setColor(0);
        graphics.drawString(textLines[i], 7, panelY + 5 + (i - scrollIndex) * 16, Graphics.TOP | Graphics.LEFT);
      }
    if(isKeyPressed(KEY_FIRE))
    {
      scrollIndex += 2;
      if(scrollIndex > textLines.length - 1)
        setScreen(4);
    }
  }
  
  // Game Transition:
  public static Image levelBadge;
  public static Image bgImage;
  public static Image returnMap;
  public static Image returnArrow;
  public static Image backButtons;
  public static Image helpImage;
  
  public static Image clearImage1;
  public static Image clearImage2;
  
  public static final void loadClearImages()
  {
    try
    {
      clearImage1 = Image.createImage("/tongguan1.png");
      clearImage2 = Image.createImage("/tongguan2.png");
    }
    catch(IOException e) { }
  }
  
  public static final void unloadClearImages()
  {
    clearImage1 = clearImage2 = null;
  }
  
  /**
   * Ending in phases: bars open, the first text scrolls, bars close, the second image opens, the
   * second text scrolls, bars close and screen 3 returns to the title. Bars move 2 px per frame
   * between 73/103 and 29/60.
   */
  public final void drawEnding()
  {
    // Setup runs on the first paint, which sees frameTick 1 after setScreen.
    if(frameTick == 1)
    {
      loadClearImages();
      barTop = 73;
      barBottom = 103;
      endingPhase = 0;
      stateTimer = System.currentTimeMillis();
      return;
    }
    if(endingPhase == 0 || endingPhase == 1 || endingPhase == 2)
      graphics.drawImage(clearImage1, 0, 51, 0);
    else if(endingPhase >= 3)
      graphics.drawImage(clearImage2, 0, 51, 0);
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 176, 22 + barTop);
    graphics.fillRect(0, 198 - barBottom, 176, 22 + barBottom);
    graphics.setColor(255, 255, 255);
    graphics.drawLine(0, 22 + barTop, 176, 22 + barTop);
    graphics.drawLine(0, 198 - barBottom, 176, 198 - barBottom);
    if(stateTimer == -1)
    {
      barTop += 2;
      barBottom += 2;
      if(barTop >= 73)
        barTop = 73;
      if(barBottom >= 103)
        barBottom = 103;
      if(barTop == 73 && barBottom == 103)
      {
        endingPhase = 0;
        stateTimer = System.currentTimeMillis();
      }
    }
    if(endingPhase == 0)
    {
      barTop -= 2;
      barBottom -= 2;
      if(barTop <= 29)
        barTop = 29;
      if(barBottom <= 60)
        barBottom = 60;
      if(barTop == 29 && barBottom == 60)
      {
        endingPhase = 1;
        textY = 198;
        stateTimer = System.currentTimeMillis();
      }
    }
    if(endingPhase == 1)
    {
      graphics.setColor(0xFFFFFF);
      wrapText(stringTable[9], 120);
      textY--;
      int i = 0;
      int lineY = textY;
      for(; i < textLines.length; i++, lineY += 16)
      {
        if(lineY <= 198 && lineY >= 138)
          graphics.drawString(textLines[i], 88 - 
                      graphics.getFont().stringWidth(textLines[i]) / 2, lineY, Graphics.TOP | Graphics.LEFT);
      }
      // lineY is now just past the last line; below 138 the whole text has left the band, so the
      // phase ends, as it does on Fire.
      if(isKeyPressed(KEY_FIRE) || lineY < 138)
        endingPhase = 2;
    }
    if(endingPhase == 2)
    {
      barTop += 2;
      if(barTop > 73)
        barTop = 73;
      barBottom += 2;
      if(barBottom > 103)
        barBottom = 103;
      if(barTop == 73 && barBottom == 103)
      {
        endingPhase = 3;
        stateTimer = System.currentTimeMillis();
      }
    }
    if(endingPhase == 3)
    {
      barTop -= 2;
      barBottom -= 2;
      if(barTop <= 29)
        barTop = 29;
      if(barBottom <= 60)
         barBottom = 60;
      if(barTop == 29 && barBottom == 60)
      {
        endingPhase = 4;
        textY = 198;
        stateTimer = System.currentTimeMillis();
      }
    }
    if(endingPhase == 4)
    {
      graphics.setColor(0xFFFFFF);
      wrapText(stringTable[10], 120);
      textY--;
      int i = 0;
      int lineY = textY;
      for(; i < textLines.length; i++, lineY += 16)
      {
        if(lineY <= 198 && lineY >= 138)
          graphics.drawString(textLines[i], 88 - 
                      graphics.getFont().stringWidth(textLines[i]) / 2, lineY, Graphics.TOP | Graphics.LEFT);
      }
      if(isKeyPressed(KEY_FIRE) || lineY < 138)
        endingPhase = 5;
    }
    if(endingPhase == 5)
    {
      barTop += 2;
      if(barTop > 73)
        barTop = 73;
      barBottom += 2;
      if(barBottom > 103)
        barBottom = 103;
      if(barTop == 73 && barBottom == 103)
        setScreen(3);
    }
  }
  
  /**
   * One bit per logical key, so several keys can be held at once in one int.
   */
  static final int KEY_UP = 1;
  static final int KEY_NUM3 = 2;
  static final int KEY_RIGHT = 4;
  static final int KEY_NUM9 = 8;
  static final int KEY_DOWN = 16;
  static final int KEY_NUM7 = 32;
  static final int KEY_LEFT = 64;
  static final int KEY_NUM1 = 128;
  static final int KEY_FIRE = 256;
  static final int KEY_POUND = 512;
  static final int KEY_NUM0 = 1024;
  static final int KEY_STAR = 2048;
  static final int KEY_SOFT_LEFT = 4096;
  static final int KEY_SOFT_RIGHT = 8192;
  /**
   * heldKeys follows the callbacks, prevHeldKeys is the snapshot from the last frame, pressedKeys
   * holds the keys that went down since then, and releasedKeys holds releases no frame has seen
   * yet.
   */
  private static int heldKeys = 0;
  private static int pressedKeys = 0;
  private static int prevHeldKeys = 0;
  private static int releasedKeys = 0;
  private static void updateInput()
  {
    // e.g. with nothing held last frame and Fire held now, Fire counts as pressed for exactly this
    // frame.
    pressedKeys = ~prevHeldKeys & heldKeys;
    prevHeldKeys = heldKeys;
  }
  private static void clearReleasedKeys()
  {
    // A tap that counted as a press this frame is up: its held bit goes now.
    heldKeys &= ~(releasedKeys & prevHeldKeys);
    // Pending releases this frame has now seen are dropped; those for keys it did not see wait for
    // the next frame.
    releasedKeys &= ~prevHeldKeys;
  }
  
  protected final void keyPressed(int keyCode)
  {
    heldKeys |= keyToMask(keyCode);
    // A new press outlives any earlier release of the key that no frame has seen yet.
    releasedKeys &= ~keyToMask(keyCode);
  }

  /**
   * If a frame has seen the key down, it is released at once; otherwise it stays held and the
   * release waits, so a tap between two frames still counts as one press.
   */
  protected final void keyReleased(int keyCode)
  {
    if((prevHeldKeys & keyToMask(keyCode)) != 0)
    heldKeys &= ~keyToMask(keyCode);
    else
    releasedKeys |= keyToMask(keyCode);
  }
  
  public static final boolean isKeyHeld(int key)
  {
    return (heldKeys & key) != 0;
  }
  
  public static final boolean isKeyPressed(int key)
  {
    return (pressedKeys & key) != 0; 
  }
  
  /**
   * Negative codes are device-specific codes for the arrows, centre key and soft keys. Keys 2, 4, 5,
   * 6 and 8 double as up, left, fire, right and down.
   */
  private static int keyToMask(int keyCode)
  {
    int mask = 0;
    switch(keyCode)
    {
      case -7:
        mask |= KEY_SOFT_RIGHT;
        break;

      case -6:
        mask |= KEY_SOFT_LEFT;
        break;

      case -5:
      case Canvas.KEY_NUM5:
        mask |= KEY_FIRE;
        break;

      case -4:
      case Canvas.KEY_NUM6:
        mask |= KEY_RIGHT;
        break;

      case -3:
      case Canvas.KEY_NUM4:
        mask |= KEY_LEFT;
        break;

      case -2:
      case Canvas.KEY_NUM8:
        mask |= KEY_DOWN;
        break;

      case -1:
      case Canvas.KEY_NUM2:
        mask |= KEY_UP;
        break;

      case Canvas.KEY_POUND:
        mask |= KEY_POUND;
        break;

      case Canvas.KEY_STAR:
        mask |= KEY_STAR;
        break;

      case Canvas.KEY_NUM0:
        mask |= KEY_NUM0;
        break;

      case Canvas.KEY_NUM1:
        mask |= KEY_NUM1;
        break;

      case Canvas.KEY_NUM3:
        mask |= KEY_NUM3;
        break;

      case Canvas.KEY_NUM7:
        mask |= KEY_NUM7;
        break;

      case Canvas.KEY_NUM9:
        mask |= KEY_NUM9;
        break;
      
      default:
        break;
    }
    
    return mask;
  }
  
  /**
   * swapSoftKeys exchanges which soft key selects and which cancels; drawYesNo places its labels
   * to match.
   */
  public static final boolean isCancelPressed()
  {
    return isKeyPressed(swapSoftKeys ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT );
  }

  /**
   * Fire and the select soft key both confirm.
   */
  public static final boolean isSelectPressed()
  {
    int mask = 0;
    mask |= swapSoftKeys ? KEY_SOFT_RIGHT : KEY_SOFT_LEFT;
    mask |= KEY_FIRE;
    return isKeyPressed(mask);
  }

public static boolean swapSoftKeys = false;

// Game Loading
private static String dataPath = "/o.bin";

/**
 * e.g. step 3 of 7 draws 75 px of orange over the grey line.
 */
static final void drawLoadingBar(int progress, int total)
{
  graphics.setColor(60, 60, 60);
  graphics.drawLine(0, 152, 
      176, 152);
  graphics.setColor(244, 161, 70);
  graphics.drawLine(0, 152, 
      progress * 176 / total, 152);
  graphics.drawString("载入中...", (176 - graphics.getFont().stringWidth("载入中...")) / 2, 132, Graphics.TOP | Graphics.LEFT);
}

// Loads one part of the level per frame; the last step starts the level
private static void loadStage(int levelIndex, int step)
{
  drawLoadingBar(step, 7);
  try
  {
    // Entered through setScreen, the first paint is step 1, which unloads the menu images. Step 2
    // opens the data resource and reads the map; steps 3 and 4 read the sprites and sprite
    // definitions from the same stream in order; step 5 closes it; step 6 loads images. Only step
    // 6 breaks instead of returning, so only it reaches the level reset, music and intro.
    switch(step)
    {
      case 0:
        loadHeader();
        return;
        
      case 1:
        unloadImages();
        return;
        
      case 2:
        unloadLevel();
        if(levelStream == null)
        {
          // The stream is opened only if no earlier step left one open.
          levelStream = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
          levelStream.skip(18L);
          levelStream.skip(headerOffsets[0]);
        }
        loadMap(levelStream, levelIndex);
        return;
        
      case 3:
        loadSprites(levelStream, levelIndex);
        return;
        
      case 4:
        loadSpriteDefs(levelStream);
        return;
        
      case 5:
        levelStream.close();
        levelStream = null;
        Thread.sleep(200L);
        return;
        
      case 6:
        bgImage = Image.createImage("/bg" + levelIndex + ".png");
        levelBadge = Image.createImage("/" + (levelIndex + 1) + ".png");
        returnMap = Image.createImage("/fanhuiditu.png");
        returnArrow = Image.createImage("/fanhuian.png");
        backButtons = Image.createImage("/fanhui.png");
        helpImage = Image.createImage("/help.png");

        // HUD images are loaded here only when the menu loader has not already done so.
        if(energyImage == null)
        {
            energyImage = Image.createImage("/energy.png");
            digitImage = Image.createImage("/shuzi.png");
            crystalImage = Image.createImage("/zhuanshi.png");
        }
        
        loadTileset();
        break;
    }
    
    resetLevel();
    playMusic(0);
    setScreen(11);
  }
  catch(Exception ex)
  {
    // A failed step is only printed; frameTick still advances, so the next paint runs the next
    // step.
    ex.printStackTrace();
  }
}


/**
 * Prepares a fresh attempt for the intro: closed bars at 88, full energy, the level's time limit,
 * and zeroed counters and timer.
 */
public static final void resetLevel()
{
  cameraReset = true;
  barTop = 88;
  barBottom = 88;
  energy = 150;
  stateFrames = 0;
  
  timeLimit = Actor.timeLimits[levelIndex];
  collectedCount = 0;
  elapsedMs = 0;
  lastTickMs = System.currentTimeMillis();
  effectTimer = 0;
  effectCount = 0;
  Actor.pickupIcon.active = false;
}

/**
 * Header layout: an unsigned short count, that many int offsets, another unsigned short count,
 * count * 4 skipped bytes, then count UTF strings.
 */
private static void loadHeader()
{ 
  try
  {
    DataInputStream stream = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
    int count = stream.readUnsignedShort();
    headerOffsets = new int[count];
    for(int i = 0; i < count; i++)
      headerOffsets[i] = stream.readInt();
    count = stream.readUnsignedShort();
    stream.skipBytes(count * 4);
    stringTable = new String[count];
    for(int i = 0; i < count; i++)
      stringTable[i] = stream.readUTF();
  }
  catch(Exception e)
  {
    e.printStackTrace();
  }
}

/**
 * Sections hold an unsigned short level count and cumulative end offsets: sizes 100, 120 and 90
 * give 100, 220 and 310, so level 1 skips 100 bytes, reads its map and skips 310 - 220 = 90 to the
 * section's end. A map is an unsigned byte tileset index, unsigned short columns and rows,
 * unsigned byte tile width and height, then a short per cell and a byte per cell.
 */
private static void loadMap(DataInputStream stream, int levelIndex)
  throws Exception
{
  int levelCount = stream.readUnsignedShort();
  int[] levelOffsets = new int[levelCount];
  for(int i = 0; i < levelCount; i++)
    levelOffsets[i] = stream.readInt();

        if(levelIndex > 0) stream.skip(levelOffsets[levelIndex - 1]);
  
  tilesetIndex = stream.readUnsignedByte();
  mapCols = stream.readUnsignedShort();
  mapRows = stream.readUnsignedShort();
  tileWidth = stream.readUnsignedByte();
  tileHeight = stream.readUnsignedByte();
  
  tileIds = new short[mapCols * mapRows];
  for(int i = 0; i < tileIds.length; i++)
    tileIds[i] = stream.readShort();
  
  tileFlags = new byte[mapCols * mapRows];
  for(int i = 0; i < tileIds.length; i++)
    tileFlags[i] = stream.readByte();
  
        // Skipping to the section's end leaves the stream at the sprite section for loadSprites.
        if(levelIndex < levelCount - 1)
    stream.skip(levelOffsets[levelCount - 1] - levelOffsets[levelIndex]);
  
  // Largest offset that keeps the 176-pixel view inside the map, e.g. 40 columns of 16 px give 640
  // - 176 - 1 = 463.
  maxCameraX = mapCols * tileWidth - 176 - 1;
  maxCameraY = mapRows * tileHeight - 176 - 1;
}

/**
 * Same section layout as loadMap; validIds are cleared before Actor.load reads the level's
 * sprites.
 */
private static void loadSprites(DataInputStream stream, int levelIndex)
  throws Exception
{
  int levelCount = stream.readUnsignedShort();
  int[] stageSpriteOffsets = new int[levelCount];
  for(int i = 0; i < levelCount; i++)
    stageSpriteOffsets[i] = stream.readInt();
  
      if(levelIndex > 0) stream.skip(stageSpriteOffsets[levelIndex - 1]);
  for(int i = 0; i < SpriteFrame.validIds.length; i++)
    SpriteFrame.validIds[i] = -1;
  Actor.load(stream);
  

      if(levelIndex < levelCount - 1)
    stream.skip(stageSpriteOffsets[levelCount - 1] - stageSpriteOffsets[levelIndex]);
}

/**
 * Reads the sprite definitions, then binds each loaded sprite to the definition matching its kind
 * and shows its first animation frame, so this must follow loadSprites.
 */
private static void loadSpriteDefs(DataInputStream stream)
  throws Exception
{
  int count = stream.readUnsignedShort();
  SpriteFrame.frames = new SpriteFrame[count];
  for(int i = 0; i < count; i++)
  {
    SpriteFrame.frames[i] = new SpriteFrame();
    SpriteFrame.frames[i].typeId = i;
    SpriteFrame.frames[i].load(stream);
    System.out.println(Runtime.getRuntime().freeMemory());
  }
  for(int i = 0; i < Actor.entryCount; i++)
  {
    Actor sprite = Actor.entries[i];
    sprite.sprites = SpriteFrame.frames[sprite.kind];
    sprite.setState(sprite.state, false);
    sprite.advanceFrame();
  }
}

/**
 * Reads the header offset table, skips headerOffsets[2] bytes and sizes validIds and frames by the
 * count found there, before any level is loaded.
 */
private static void loadSpriteTable()
  throws Exception
{
  DataInputStream stream = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
  int count = stream.readUnsignedShort();
  headerOffsets = new int[count];
  for(int i = 0; i < count; i++)
    headerOffsets[i] = stream.readInt();
  stream.skip(headerOffsets[2]);
  count = stream.readUnsignedShort();
  SpriteFrame.validIds = new int[count];
  for(int i = 0; i < count; i ++)
    SpriteFrame.validIds[i] = -1;
  SpriteFrame.frames = new SpriteFrame[count];
}

/**
 * Drops the level images, sprite data and wrapped text so the next level or menu can load, then
 * pauses for the garbage collector.
 */
public static final void unloadLevel()
{
  bgImage = levelBadge = returnMap = returnArrow = backButtons =
  helpImage = tilesetImage = null;

  if(SpriteFrame.validIds != null)
    for(int i = 0; i < SpriteFrame.validIds.length; i++)
      SpriteFrame.validIds[i] = -1;
  if(SpriteFrame.images != null)
    for(int i = 0; i < SpriteFrame.images.length; i++)
      SpriteFrame.images[i] = null;
  if(SpriteFrame.frames != null)
    for(int i = 0; i < SpriteFrame.frames.length; i++)
      SpriteFrame.frames[i] = null;
  if(textLines != null)
  {
    for(int i = 0; i < textLines.length; i++)
      textLines[i] = null;
    textLines = null;
  }
  gcPause();
}

private static void loadTileset()
{
  try
  {
    // The tileset file name comes from stringTable at the index the map gave; tiles are laid out
    // in rows of tilesPerRow.
    tilesetImage = Image.createImage("/" + stringTable[tilesetIndex]);
    tilesPerRow = tilesetImage.getWidth() / tileWidth;
  }
  catch(Exception e)
  {
    e.printStackTrace();
  }
}


/**
 * Fills the 176-pixel playfield with the background, tiled up to 2 by 2 and aligned to the map's
 * bottom, then draws the visible tiles: with a 100-px image, a 480-px map and cameraY 200, (480 -
 * 200) % 100 = 80, so the image starts 20 px above the playfield.
 */
public final void drawMap()
{

  graphics.setColor(0x596B21);
  graphics.fillRect(0, 22, 176, 176);
  int offsetX = -(cameraX % bgImage.getWidth());
  int offsetY = -(bgImage.getHeight() - (mapRows * tileHeight - cameraY) % bgImage.getHeight());
  graphics.drawImage(bgImage, offsetX, 22 + offsetY, Graphics.TOP | Graphics.LEFT);
  if(offsetX + bgImage.getWidth() <= 176)
    graphics.drawImage(bgImage, offsetX + bgImage.getWidth(), 22 + offsetY, Graphics.TOP | Graphics.LEFT);
  if(offsetY + bgImage.getHeight() <= 176)
  {
    graphics.drawImage(bgImage, offsetX, 22 + offsetY + bgImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    if(offsetX + bgImage.getWidth() <= 176)
      graphics.drawImage(bgImage, offsetX + bgImage.getWidth(), 22 + offsetY + bgImage.getHeight(), Graphics.TOP | Graphics.LEFT);
  }

  int startCol = cameraX / tileWidth;
  int startRow = cameraY / tileHeight;
  offsetX = -(cameraX % tileWidth);
  offsetY = -(cameraY % tileHeight);

  // Covers the view plus one partial column and row, e.g. 16-px tiles at cameraX 37 give columns 2
  // to 14 with a -5 px offset, never past the map's last column.
  int endX = Math.min(startCol + 176 / tileWidth + 1, mapCols - 1);
  int endY = Math.min(startRow + 176 / tileHeight + 1, mapRows - 1);
  
  int clipX = graphics.getClipX();
  int clipY = graphics.getClipY();
  int clipWidth = graphics.getClipWidth();
  int clipHeight = graphics.getClipHeight();
  
  for(int x = startCol; x <= endX; x++)
  {
    for(int y = startRow; y <= endY; y++)
    {
      short tileIndex = tileIds[y * mapCols + x];
      if(tileIndex != -1)
      {
        // Each cell is clipped, and the whole tileset drawn shifted so only the wanted tile shows:
        // index 23 with 8 tiles per row comes from x 112, y 32.
        graphics.setClip(offsetX + (x - startCol) * tileWidth, 22 + offsetY + (y - startRow) * tileHeight, tileWidth, tileHeight);
        graphics.clipRect(offsetX + (x - startCol) * tileWidth, 22 + offsetY + (y - startRow) * tileHeight, tileWidth, tileHeight);
        
        tileIndex &= 0x03FF;
        int sx = tileIndex % tilesPerRow;
        int sy = tileIndex / tilesPerRow;
        sx *= tileWidth;
        sy *= tileHeight;
        graphics.drawImage(tilesetImage, offsetX + (x - startCol) * tileWidth - sx, 22 + offsetY + (y - startRow) * tileHeight - sy, Graphics.TOP | Graphics.LEFT); 
      }
    }
  }
  
  // Restores the clip so later drawing is not confined to the last tile cell.
  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
}

// Draws a region of an image with a sprite transform using the Nokia DirectGraphics API
public static final void drawRegionRotated(DirectGraphics directGraphics, Image imgSrc, int rgnx, int rgny, int rgnWidth, int rgnHeight, int transform, int x_dst, int y_dst, int anchor)
{
  // Image size is needed to remap region coordinates: with TRANS_MIRROR, a 20-pixel region at x 10
  // in a 100-pixel image sits at x 70 in the mirrored image.
  int w = imgSrc.getWidth();
  int h = imgSrc.getHeight();
  
  int clipX = graphics.getClipX();
  int clipY = graphics.getClipY();
  int clipW = graphics.getClipWidth();
  int clipH = graphics.getClipHeight();
  
  // The destination is clipped to the region's size before the whole image is drawn offset.
  graphics.setClip(x_dst, y_dst, rgnWidth, rgnHeight);
  
  // A Sprite transform becomes a DirectGraphics manipulation, whose rotations are
  // counterclockwise; sums combine a flip with a rotation. The region origin is remapped for the
  // turned image, which is drawn offset and clipped at the destination.
  switch (transform) {
  default:
          break;
  case Sprite.TRANS_MIRROR_ROT180:
          rgny = h - (rgny + rgnHeight);
          transform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_180;
          break;
  case Sprite.TRANS_MIRROR:
          rgnx = w - (rgnx + rgnWidth);
          transform = DirectGraphics.FLIP_HORIZONTAL;
          break;
  case Sprite.TRANS_ROT180:
          rgnx = w - (rgnx + rgnWidth);
          rgny = h - (rgny + rgnHeight);
          transform = DirectGraphics.ROTATE_180;
          break;
  case Sprite.TRANS_MIRROR_ROT270:
          {
                  int swap = rgnx;
                  rgnx = rgny;
                  rgny = swap;
          }
          transform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270;
          break;
  case Sprite.TRANS_ROT90:
          {
                  int swap = rgny;
                  rgny = rgnx;
                  rgnx = h - (swap + rgnHeight);
          }
          transform = DirectGraphics.ROTATE_270;
          break;
  case Sprite.TRANS_ROT270:
          {
          int swap = rgnx;
          rgnx = rgny;
          rgny = w - (swap + rgnWidth);
          }
          transform = DirectGraphics.ROTATE_90;
          break;
  case Sprite.TRANS_MIRROR_ROT90:
          {
          int swap = rgnx;
          rgnx = h - (rgny + rgnHeight);
          rgny = w - (swap + rgnWidth);
          }
          transform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90;
          break;
  }
  directGraphics.drawImage(imgSrc, x_dst - rgnx, y_dst - rgny, anchor, transform);
  graphics.setClip(clipX, clipY, clipW, clipH);
}

// Splash Screen
public static Image splashImage1;
public static Image splashImage2;
public static String splashName1 = "yidong.png";
public static String splashName2 = "logo.png";
/**
 * Splash images load on the first frame; a failed load is silently ignored.
 */
public static final void loadSplash()
{
  try
  {
    splashImage1 = Image.createImage("/" + splashName1);
    splashImage2 = Image.createImage("/" + splashName2);
  }
  catch(Exception e) { }
}

public static final void unloadSplash()
{
  splashImage1 = splashImage2 = null;
}

/**
 * Frame 0 loads, frames 1 to 19 show the first image and 20 to 39 the second, about 3 s at 80 ms
 * per frame; frame 40 releases them and opens the sound prompt.
 */
public static final void drawSplash()
{
  graphics.setColor(0xFFFFFF);
  graphics.fillRect(0, 0, 176, 220);
  if(frameTick == 0)
  {
    loadSplash();
    return;
  }
  Image image;
  if(frameTick < 20)
    image = splashImage1;
  else image = splashImage2;
  if(frameTick < 40)
    graphics.drawImage(image, (176 - image.getWidth()) / 2, (220 - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  else
  {
    unloadSplash();
    setScreen(9);
  }
}

/**
 * Set by the tutorial prompt and cleared by level select; controls whether tip sprites open screen
 * 14.
 */
public static boolean tutorialEnabled = true;
public static boolean soundOn = true;
/**
 * Either answer stores the choice and goes to asset loading (screen 3).
 */
public static final void drawSoundPrompt()
{
  graphics.setColor(0);
  graphics.fillRect(0, 0, 176, 220);
  graphics.setColor(0xFFFFFF);
  
  drawOutlinedText(graphics, "是否开启音乐音效？", 88, 110, 
      Graphics.TOP | Graphics.HCENTER);
  
  drawYesNo();
  
  if(isSelectPressed())
  {
    soundOn = true;
    setScreen(3);
  }
  else if(isCancelPressed())
  {
    soundOn = false;
    setScreen(3);
  }
}

/**
 * Either answer stores the choice and starts the story.
 */
public static final void drawTutorialPrompt()
{
  graphics.setColor(0);
  graphics.fillRect(0, 0, 176, 220);
  graphics.setColor(0xFFFFFF);
  
  drawOutlinedText(graphics, "是否打开新手模式？", 88, 110, 
      Graphics.TOP | Graphics.HCENTER);
  
  drawYesNo();
  
  if(isSelectPressed())
  {
    tutorialEnabled = true;
    setScreen(13);
  }
  else if(isCancelPressed())
  {
    tutorialEnabled = false;
    setScreen(13);
  }
}

/**
 * Draws black copies at the four diagonal offsets, then orange on top for an outlined look; null
 * or empty text draws nothing, and the colour is left orange.
 */
public static final void drawOutlinedText(Graphics g, String s, int x, int y, int anchor)
{
  if(s == null || s.equals(""))
    return;
  
  g.setColor(0);
  g.drawString(s, x - 1, y - 1, anchor);
  g.drawString(s, x - 1, y + 1, anchor);
  g.drawString(s, x + 1, y - 1, anchor);
  g.drawString(s, x + 1, y + 1, anchor);
  g.setColor(244, 161, 70);
  g.drawString(s, x, y, anchor);
}

/**
 * The labels sit over the soft keys that isSelectPressed and isCancelPressed test, swapping sides
 * with swapSoftKeys.
 */
public static final void drawYesNo()
{
  if(swapSoftKeys)
  {
    drawOutlinedText(graphics, "是", 176, 218, Graphics.BOTTOM | Graphics.RIGHT);
    drawOutlinedText(graphics, "否", 0, 218, Graphics.LEFT | Graphics.BOTTOM);
  }
  else
  {
    drawOutlinedText(graphics, "否", 176, 218, Graphics.BOTTOM | Graphics.RIGHT);
    drawOutlinedText(graphics, "是", 0, 218, Graphics.LEFT | Graphics.BOTTOM);
  }
}

/**
 * Writes one record: a byte for maxLevel, then one int per best time. An empty store gets the
 * record added first and then set; a true reset only sets levelIndex to 0 first. Failures are
 * printed.
 */
public static final void saveRecords(boolean reset)
{
  if(reset)
    levelIndex = 0;
  try
  {
    RecordStore store = RecordStore.openRecordStore("jump", true);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(baos);
    output.writeByte(maxLevel);
    for(int i = 0; i < bestTimes.length; i++)
      output.writeInt(bestTimes[i]);
    output.flush();
    byte[] payload = baos.toByteArray();
    if(store.getNumRecords() < 1)
      store.addRecord(payload, 0, payload.length);
    store.setRecord(1, payload, 0, payload.length);
    store.closeRecordStore();
    output.close();
    baos.close();
  }
  catch (Exception e)
  {
      e.printStackTrace();
  }
}

/**
 * Reads the layout saveRecords writes, if a record exists; maxLevel is read as a signed byte.
 */
public static final void loadRecords()
{
  try
  {
    RecordStore store = RecordStore.openRecordStore("jump", true);
    if(store.getNumRecords() > 0)
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
      DataInputStream input = new DataInputStream(bais);
      maxLevel = input.readByte();
      for(int i = 0; i < bestTimes.length; i ++)
        bestTimes[i] = input.readInt();
      input.close();
      bais.close();
    }
    store.closeRecordStore();
  }
  catch(Exception e)
  {
    e.printStackTrace();
  }
}

/**
 * Opens the store, creating it if absent; when it holds a record, loadRecords refreshes maxLevel
 * and bestTimes, and the result is true only then and with a nonzero levelIndex.
 */
public static final boolean hasSavedRecords()
{
  boolean success = false;
  
  try
  {
    RecordStore store = RecordStore.openRecordStore("jump", true);
    if(store.getNumRecords() < 1)
      success = false;
    else 
    {
      loadRecords();
      if(levelIndex == 0)
        success = false;
      else success = true;
    }
  }
  catch(Exception e)
  {
    e.printStackTrace();
  }
  
  return success;
}

/**
 * Startup and return-to-title loader, one step per frame: entered through setScreen it starts at
 * step 1 with the header, step 2 frees level and ending data, step 5 loads the menu images, step 6
 * prepares the sprite tables, and step 7 opens the main menu.
 */
public static final void loadScreen(int step)
{
  drawLoadingBar(step, 7);
  try
  {
    switch(step)
    {
      case 0:
        break;
        
      case 1:
        loadHeader();
        break;
        
      case 2:
        unloadClearImages();
        unloadLevel();
        break;
        
      case 3:
        break;
        
      case 4:
        break;
        
      case 5:
        loadImages();
        break;
      
      case 6:
        loadSpriteTable();
        break;
        
      default:
        setScreen(2);
    	  setMenuState(MENU_MAIN);
        break;
    }  
  }
  catch(Exception ex)
  {
        ex.printStackTrace();
  }
}

/**
 * All three tracks are MIDI.
 */
private static final String[] mimeTypes =
{ "audio/midi", "audio/midi", "audio/midi" };

/**
 * Track 0 plays when a level starts, 1 on jumps and the skill, 2 on crystal pickups.
 */
private static Player[] musicPlayers;
/**
 * The last requested track, kept even with sound off so the pause menu's sound toggle can start it
 * again.
 */
private static int musicTrack = -1;

/**
 * Reads an int count and count int offsets, then the three tracks back to back, each as long as
 * the gap between consecutive offsets, so count must be at least 4; each player is realized and
 * prefetched so playing can start at once.
 */
private static void loadMusic()
{
  try
  {
    DataInputStream dis = 
    new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
    int count = dis.readInt();
    int[] offsets = new int[count];
    int i;
    for(i = 0; i < count; i++)
      offsets[i] = dis.readInt();
    musicPlayers = new Player[3];
    for(i = 0; i < 3; i ++)
    {
      byte[] data = new byte[offsets[i + 1] - offsets[i]];
      dis.read(data);
      InputStream inputStream = new ByteArrayInputStream(data);
      musicPlayers[i] = Manager.createPlayer(inputStream, mimeTypes[i]);
      musicPlayers[i].realize();
      musicPlayers[i].prefetch();
      inputStream.close();
    }
    dis.close();
  }
  catch(Exception ex)
  {
        ex.printStackTrace();
  }
}

/**
 * Requests garbage collection, then sleeps 200 ms to give it time before new allocations.
 */
public static final void gcPause()
{
  System.gc();
  try
  {
    Thread.sleep(200L);
  }
  catch(InterruptedException ie) {}
}

/**
 * With sound off only the index is recorded; a track already playing is left alone; a different
 * one stops the old track first. A loop count of 1 plays the track once.
 */
public static final void playMusic(int index)
{
  if(soundOn && index != -1)
  {
    if(musicTrack == index && musicPlayers[index].getState() == Player.STARTED)
      return;
    
    try
    {
      if(musicTrack != index)
        stopMusic();
      musicTrack = index;
      
      musicPlayers[musicTrack].setLoopCount(1);
      musicPlayers[musicTrack].start();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  else musicTrack = index;
}

/**
 * Stops the current track but keeps its index so it can be restarted.
 */
public static final void stopMusic()
{
  if(musicTrack == -1)
    return;
  try
  {
    musicPlayers[musicTrack].stop();
  }
  catch(Exception e) { }
}

// Sine of an angle in 5 degree steps, scaled by 256
public static final int sine(int angle)
{
  // The angle counts 5-degree steps, 72 per turn, and the four quadrants mirror the 0 to 90 degree
  // table, e.g. 25 steps (125 degrees) gives table entry 11 = 209, about 0.82 * 256; the angle
  // must not be negative.
  int n = angle % 72;
  
  if(n <= 18)
    return sineTable[n];
  
  if(n <= 36)
    return sineTable[36 - n];
  
  if(n <= 54)
    return -sineTable[n - 36];
  
  return -sineTable[72 - n];
}

public final static int cosine(int angle)
{
  // 18 steps are 90 degrees.
  return sine(angle + 18);
}

/**
 * 19 entries for 0 to 90 degrees in 5-degree steps, scaled by 256.
 */
public static final int[] sineTable =
{ 0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252,
    255, 256 };

/**
 * Output of wrapText, shared by help, credits, story, tips and ending.
 */
static String[] textLines;

// Splits text into lines at '|', '\n' or when the given pixel width is reached
static final void wrapText(String text, int width)
{
  int startIndex = 0;
  int totalWidth = 0;
  
  // The first pass counts the lines with the same break rule so the array can be sized, and the
  // second pass fills it; the separators themselves are dropped.
  int lineCount = 1;
  
  for(int i = 0; i < text.length(); i++)
  {
    if(
    text.charAt(i) == '|' || text.charAt(i) == '\n' || 
    totalWidth >= width)
    {
      lineCount++;
      totalWidth = 0;
    }
    
    totalWidth += font.charWidth(text.charAt(i));
  }
  
  textLines = new String[lineCount];
  lineCount = 0;
  
  int i = 0;
  int lineWidth = 0;
  while(i < text.length())
  {
    // A line breaks once its width has reached the limit, so it can exceed the limit by its last
    // character.
    while(i < text.length() && 
    text.charAt(i) != '|' && text.charAt(i) != '\n' && 
    lineWidth < width) 
    {
      lineWidth += font.charWidth(text.charAt(i));
      i++;
    }
    
    textLines[lineCount++] = text.substring(startIndex, i);
    lineWidth = 0;
    
    if(i < text.length() && (text.charAt(i) == '|' || text.charAt(i) == '\n'))
      i++;
    
    startIndex = i;
  }
}

/**
 * Lays out count buttons centred on x 88: three 40-pixel buttons with 4 px spacing span 128 px and
 * start at x 24.
 */
public static final void drawButtons(int buttonWidth, int buttonHeight, int y, int count, int spacing, int mode)
{  
  if(count == 1)
  {
    int buttonX = 88 - buttonWidth / 2;
    drawFrame(buttonX, y, buttonWidth, buttonHeight, mode);
    return;
  }
  
  int buttonX = 88 - ((buttonWidth + spacing) * count - spacing) / 2;

  for(int i = 0; i < count; i++)
  {
    drawFrame(buttonX, y, buttonWidth, buttonHeight, mode);
    buttonX += spacing + buttonWidth;
  }

}

/**
 * Modes 2 and 1, 3, 4, 5 first fill the frame; then mode 0 draws a triple border over a bevelled
 * blue face, mode -1 the same in red, and any other mode just the triple border, plus an inner
 * black line except in mode 4.
 */
public static final void drawFrame(int x, int y, int width, int height, int mode)
{
  if(mode == 2)
  {
    graphics.setColor(0x996633);
    graphics.fillRect(x, y, width, height);
  }
  else if(mode == 4 || mode == 3 || mode == 1 || mode == 5)
  {
    graphics.setColor(0x0C2640);
    graphics.fillRect(x, y, width, height);
  }
  
  if(mode == 0)
  {
    graphics.setColor(0x993300);
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.setColor(0xFFCC33);
    graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    graphics.setColor(0x330000);
    graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    graphics.setColor(0x1B254E);
    graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    graphics.setColor(0x333967);
    graphics.drawLine(x + 3, y + 3, x + 3 + width - 6 - 1, y + 3);
    graphics.drawLine(x + 3 + width - 6 - 1, y + 3, x + 3 + width - 6 - 1, y + 3 + height - 6 - 1);
    graphics.setColor(0x0A1030);
    graphics.drawLine(x + 3, y + 3 + height - 6 - 1, x + 3 + width - 6 - 1, y + 3 + height - 6 - 1);
    graphics.drawLine(x + 3, y + 3, x + 3, y + 3 + height - 6 - 1);
  }
  else if(mode == -1)
  {
    graphics.setColor(0x993300);
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.setColor(0xFFCC33);
    graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    graphics.setColor(0x330000);
    graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    graphics.setColor(0x660000);
    graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    graphics.setColor(0x990000);
    graphics.drawLine(x + 3, y + 3, x + 3 + width - 6 - 1, y + 3);
    graphics.drawLine(x + 3 + width - 6 - 1, y + 3, x + 3 + width - 6 - 1, y + 3 + height - 6 - 1);
    graphics.setColor(0x1E0000);
    graphics.drawLine(x + 3, y + 3 + height - 6 - 1, x + 3 + width - 6 - 1, y + 3 + height - 6 - 1);
    graphics.drawLine(x + 3, y + 3, x + 3, y + 3 + height - 6 - 1);
  }
  else
  {
    graphics.setColor(0x993300);
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.setColor(0xFFCC33);
    graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    graphics.setColor(0x330000);
    graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    if(mode != 4)
    {
      graphics.setColor(0x000000);
      graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
    }
  }
}

}
