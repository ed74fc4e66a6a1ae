import java.util.Hashtable;
import javax.microedition.rms.RecordStore;

/**
 * Slot table for up to 20 animated entries, each keyed by id, with its frame, timer, direction,
 * lock and mode held in parallel arrays and bit masks indexed by slot.
 */
public final class GameUtil
  extends GameScreen
{
  private static int[][] slots = new int[15][5];
  
  private static boolean[] slotOpen = new boolean[15];
  public static final int[] levelScores = { 180, 300, 330 };

  public static String statusText;
  
  public static int labelLength;
  
  public static int[] altStates;
  
  public static boolean[] activeFlags;
  public static int animFrame;
  public static boolean paused;
  public static boolean bonusFlag;
  public static int[][] cardStates;
  public static int cursorPos;
  public static int bonusCounter;
  public static int counter;
  public static final Hashtable[] glyphMaps;
  private static byte[][][] dataBlocks;
  public static RecordStore recordStore;
  public static byte flagBits2;
  public static Board board;
  public static Resources resources;
  public static GameUtil currentGame;
  public static short[] bestTimes;
  public static short[] maxTimers;
  public static int[] counters;
  public static short[] minTimers;
  public static byte[] byteTable;
  public static short[] shortTableD;
  public static short[] shortTableE;
  public static byte[] byteTableB;
  public static short cursorX;
  
  public static short activeMask;
  public static short scrollX;
  public static short lockMask;
  public static Sprite[][] cardGrid;
  public static int[] cardPhases;
  public static int activeSlots;
  public static boolean dirtySlots;
  public static boolean fastMode;
  public static Sprite spriteFactory;
  public int[] cellIdsE = { 35, 37, 38 };
  public int focusIndex2;
  public static boolean paused2;
  public int cursorFrame;
  
  public static final void addSlot(int id, int timer, int extra) {
    int slot;
    // byteTable holds -10 for a free slot. When all 20 are taken, the id is dropped without
    // notice.
    for (slot = 0; slot < 20 && byteTable[slot] != -10; slot++);
    if (slot >= 20) {
      return;
    }
    byte value;
    // ids from 1000 and from 2000 carry the slot's mode in the two masks
    if (id >= 1000) {
      if (id >= 2000) {
        value = (byte)(id - 2000);
        activeMask = (short)(activeMask | 1 << slot);
        scrollX = (short)(scrollX | 1 << slot);
      } else {
        value = (byte)(id - 1000);
        activeMask = (short)(activeMask | 1 << slot);
        scrollX = (short)(scrollX & (1 << slot ^ 0xFFFFFFFF));
      } 
    } else {
      value = (byte)id;
      activeMask = (short)(activeMask & (1 << slot ^ 0xFFFFFFFF));
    } 
    byteTableB[slot] = 1;
    byteTable[slot] = value;
    
    // A non-negative extra replaces the id as the key that findSlotIndex and every id-based lookup
    // use from here on.
    cardPhases[slot] = (extra < 0) ? value : extra;
    
    maxTimers[slot] = (short)Resources.getFrameCount(value);
    // Must run after cardPhases, maxTimers and the mode masks are set above, because getSlotFrame
    // finds the slot through cardPhases and reads its state and frame count.
    bestTimes[slot] = getSlotFrame(value);
    minTimers[slot] = -10;
    
    cursorX = (short)(cursorX & (1 << slot ^ 0xFFFFFFFF));
    lockMask = (short)(lockMask & (1 << slot ^ 0xFFFFFFFF));
    if (timer > 0) {
      
      // Each slot's timer is registered under 50 + slot. -10 marks a slot with no timer, and
      // updateSlots skips it.
      counters[slot] = addTimer(timer, 50 + slot, true);
      clearTimerFlag(counters[slot]);
    } else {
      counters[slot] = -10;
    } 
    
    activeSlots++;

    cardGrid[slot] = createSlotTargets(value, slot, -10);
   
    for (int j = 0; j < (cardGrid[slot]).length; j++)
    {
      board.addItem(slot, cardGrid[slot][j]);
    }
    
    if (!fastMode && isVisible(value) && (getSlotState(value) == 0 || getSlotState(value) == 1))
    {
      triggerSlotEvent(value, bestTimes[slot]);
    }
    
    // Clearing the flag lets updateSlots run again.
    dirtySlots = false;
  }

  
  /**
   * 0 is the plain mode. 1 and 2 are the modes added with ids from 1000 and from 2000.
   */
  public static final short getSlotState(int id) {
    int slotIndex = findSlotIndex(id);
    if ((activeMask & 1 << slotIndex) == 0) {
      return 0;
    }
    if ((scrollX & 1 << slotIndex) == 0) {
      return 1;
    }
    return 2;
  }

  
  public static final void markSlotIdle(int id) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return;
    }
    activeMask = (short)(activeMask | 1 << slotIndex);
    scrollX = (short)(scrollX & (1 << slotIndex ^ 0xFFFFFFFF));
  }

  
  public static final short getSlotFrame(byte value) {
    byte code = value;
    // Ids 4 to 16 share one rule. Slots not in state 0 start on their last frame.
    if (value >= 4 && code <= 16)
    {
      code = 4;
    }
    switch (code) {
      
      case 4:
      case 24:
        if (getSlotState(value) != 0) {
          return (short)(maxTimers[findSlotIndex(value)] - 1);
        }
        return 0;
      case 20:
        return (short)(maxTimers[findSlotIndex(value)] - 1);
      case 22:
        if (getSlotState(value) != 0) {
          return (short)currentGame.cardValue;
        }
        return 0;
    } 
    return 0;
  }

  
  public static final void setSlotPaused(int id, boolean flag) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return;
    }

    if (flag) {
      lockMask = (short)(lockMask | 1 << slotIndex);
    } else {
      // Unpausing rewinds first, while the lock bit is still set.
      rewindSlot(id);
      lockMask = (short)(lockMask & (1 << slotIndex ^ 0xFFFFFFFF));
    } 
  }

  
  /**
   * Unlike setSlotPaused, releasing the lock does not rewind.
   */
  public static final void setSlotLocked(int id, boolean flag) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return;
    }

    if (flag) {
      lockMask = (short)(lockMask | 1 << slotIndex);
    } else {
      lockMask = (short)(lockMask & (1 << slotIndex ^ 0xFFFFFFFF));
    } 
  }

  
  public static final void setSlotReversed(int id, boolean flag) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return;
    }

    if (!flag) {
      cursorX = (short)(cursorX & (1 << slotIndex ^ 0xFFFFFFFF));
    } else {
      cursorX = (short)(cursorX | 1 << slotIndex);
    } 
  }

  
  public static final Sprite[] createSlotTargets(int id, int slot, int extra) {
    Sprite[] lhs;
    handleAction(lhs = Resources.createSprites(cardPhases[slot], bestTimes[slot]), cardPhases[slot], extra);
    
    return lhs;
  }

  
  /**
   * Returns -10 when no slot has this id, and callers test for a negative value.
   */
  public static final int findSlotIndex(int id) {
    int slot;
    for (slot = 0; slot < 20 && cardPhases[slot] != id; slot++);
    if (slot == 20) {
      return -10;
    }
    return slot;
  }

  
  public static final int getSlotX(int id) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return 0;
    }
    
    return shortTableD[slotIndex];
  }

  
  public static final int getSlotY(int id) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return 0;
    }
    
    return shortTableE[slotIndex];
  }

  
  public static final void updateSlots() {
    if (dirtySlots)
      return; 
    long bits = 0L;
    for (int i1 = 0; i1 < activeSlots; i1++) {
      int slotIndex;
      if ((slotIndex = findSlotIndex(cardPhases[i1])) >= 0 && (lockMask & 1 << slotIndex) == 0 && counters[slotIndex] != -10 && isFlagSet(getTimerId(counters[slotIndex]))) {
        
        // Bits follow the loop position i1, not the slot index found for it. Up to 20 positions
        // fit in the int shift.
        bits |= (1 << i1);
        
        if (advanceSlot(slotIndex) != -10)
        {
          cardGrid[slotIndex] = createSlotTargets(cardPhases[i1], slotIndex, bestTimes[slotIndex]);
        }
      } 
    } 
    if (bits != 0L) {
      updateGroups(bits);
    }
  }

  
  public static final int advanceSlot(int slot) {
    // The step size comes from byteTableB, which addSlot sets to 1. A cleared cursorX bit steps
    // forward and a set bit steps back.
    if ((cursorX & 1 << slot) == 0) {
      bestTimes[slot] = (short)(bestTimes[slot] + byteTableB[slot]);
    } else {
      bestTimes[slot] = (short)(bestTimes[slot] - byteTableB[slot]);
    } 
    switch (cardPhases[slot]) {
      
      case 32:
        switch (currentGame.byteD) {

          case 0:
            if (bestTimes[slot] == 9) {
              
              setTimer(16, cardPhases[slot]);
              setSlotReversed(cardPhases[slot], true);
              break;
            } 
            if (bestTimes[slot] == 11) {

              currentGame.setCursor(11, 66, 8, 10);
              setSlotPaused(cardPhases[slot], true);
            } 
            break;

          case 1:
            if (bestTimes[slot] == 16) {

              setTimer(9, cardPhases[slot]);
              setSlotReversed(cardPhases[slot], true);
              break;
            } 
            if (bestTimes[slot] == 5) {

              currentGame.setCursor(10, 66, 8, 10);
              currentGame.setCursorIndex(66);
              setSlotPaused(cardPhases[slot], true);
            } 
            break;
        } 
        
        break;

      case 36:
        if (bestTimes[slot] == 1) {
          
          clearTimerFlag(addTimer(5000, 63, false));
          setSlotPaused(36, true);
        } 
        break;
      case 40:
        // Ping-pong for slot 40, so it never reaches the end-event branch below. With maxTimers 6
        // the frames run 4, 5, 5, 4 … 1, 0, 0, 1, and each end frame is held for two steps.
        if (bestTimes[slot] == maxTimers[slot]) {
          bestTimes[slot] = (short)(bestTimes[slot] - 1);
          setSlotReversed(40, true);
        } 
        if (bestTimes[slot] < 0) {
          
          bestTimes[slot] = (short)(bestTimes[slot] + 1);
          setSlotReversed(40, false);
        } 
        break;

      case 42:
        // Frame 8 jumps to 11 on those inputs. The frame-7 check comes after it, so a jump from 7
        // to 8 is not checked again in the same step.
        if (bestTimes[slot] == 8 && (currentGame.lastInput == 21 || currentGame.lastInput == 13))
        {

          bestTimes[slot] = (short)(bestTimes[slot] + 3);
        }
        if (bestTimes[slot] == 7 && currentGame.byteE == 6)
        {
          
          bestTimes[slot] = (short)(bestTimes[slot] + 1);
        }
        break;
    } 

    // past either end: wrap to the loop frame, or fire the slot's end event
    if (bestTimes[slot] >= maxTimers[slot] || bestTimes[slot] < 0) {
      if (minTimers[slot] == -10) {

        triggerSlotEvent(cardPhases[slot], bestTimes[slot]);
        return -10;
      } 
      bestTimes[slot] = minTimers[slot];
    } 
    return 0;
  }

  
  public static final void resetSlots() {
    for (int i1 = 0; i1 < 20; i1++) {
      byteTable[i1] = -10;
      cardPhases[i1] = -10;
    } 

    // Board rows and timers are cleared only for the first activeSlots entries, so this must run
    // before activeSlots is reset.
    for (int i1 = 0; i1 < activeSlots; i1++) {
      
      cardGrid[i1] = null;
      
      for (int i2 = 0; i2 < (Board.items[i1]).length; i2++) {
        Board.items[i1][i2] = null;
      }
      
      // Negative counters, such as -10, have no timer to stop.
      if (counters[i1] >= 0) {
        
        stopTimer(counters[i1]);
      }
      Board.itemCounts[i1] = 0;
    } 
    
    activeSlots = 0;

    for (int i1 = 0; i1 < shortTableD.length; i1++) {
      short[] table = shortTableD;
      shortTableE[i1] = 0; table[i1] = 0;
    } 

    System.gc();
  }

  
  public static final void moveSlot(int id, short x, short y) {
    int slotIndex;
    if (isActive(slotIndex = findSlotIndex(id))) {
      return;
    }

    // For an id not found, the position is only stored, at index activeSlots.
    if (slotIndex < 0) {
      slotIndex = activeSlots;
    
    }
    else {

      for (int i2 = 0; i2 < (cardGrid[slotIndex]).length; i2++) {
        if (cardGrid[slotIndex][i2] != null) {
          // Sprites move by the difference from the stored position, so shortTableD and
          // shortTableE must always match where the sprites are. Moving from (10,20) to (15,20)
          // gives moveBy(5, 0).
          cardGrid[slotIndex][i2].moveBy(x - shortTableD[slotIndex], y - shortTableE[slotIndex]);
        }
      } 

      resetGroup(slotIndex);
    } 
    shortTableD[slotIndex] = x;
    shortTableE[slotIndex] = y;
  }

  
  private static final void rewindSlot(int id) {
    int slotIndex = findSlotIndex(id);
    switch (id) {
      
      case 1:
        // Runs only when the slot plays backward and is at frame 0. Focus steps back and wraps
        // from 0 to the last id, then the frame jumps to 4.
        if (!isSlotNotReversed(slotIndex) && bestTimes[slotIndex] == 0) {
          currentGame.focusIndex2--;
          
          if (currentGame.focusIndex2 == -1)
          {
            currentGame.focusIndex2 = (currentGame.activeIds).length - 1;
          }

          bestTimes[slotIndex] = 4;
        } 

      default:
        return;case 21: return;case 29: case 1029: return;case 32: return;
    } 
  }

  
  private static final void triggerSlotEvent(int id, short value) {

    try {
      int code = id;
      if (id >= 4 && code <= 16)
      {
        code = 4;
      }
      
      // Ids such as 1031 or 2031 are reduced to 31. Ids 4 to 16 share the handling of 4.
      if (code % 1000 == 31) {
        
        code %= 1000;
      }

      int slotIndex = findSlotIndex(id);
      
      switch (code) {
        
        case 36:
          setSlotPaused(39, false);
          return;

        case 39:
          ((AnimatedSprite)Board.actors[0]).triggered = true;
          ((AnimatedSprite)Board.actors[0]).idle = false;
          
          clearTimerFlag(addTimer(4000, 59, false));
          bestTimes[slotIndex] = 0;
          setSlotPaused(39, true);
          return;
        
        case 18:
          clearTimerFlag(addTimer(3000, 62, false));
          
          bestTimes[slotIndex] = 0;
          setSlotPaused(id, true);
          return;

        case 1:
          if (isSlotNotReversed(slotIndex)) {
            currentGame.focusIndex2++;
            if (currentGame.focusIndex2 == (currentGame.activeIds).length) {
              currentGame.focusIndex2 = 0;
            }
            setSlotPaused(id, true);
            bestTimes[slotIndex] = 0;
            
            // Labels show the next, current and previous entries. With 5 ids and focus going from
            // 4 to 0, they get ids 1, 0 and 4.
            int idx = (currentGame.focusIndex2 + 1) % (currentGame.activeIds).length;
            int current = currentGame.focusIndex2;
            int next = (currentGame.focusIndex2 == 0) ? ((currentGame.activeIds).length - 1) : (currentGame.focusIndex2 - 1);
            
            // Rebuilt after the frame is reset to 0, so the new sprites come from frame 0 before
            // their text is set.
            cardGrid[slotIndex] = createSlotTargets(id, slotIndex, bestTimes[slotIndex]);
            cardGrid[slotIndex][Board.slotRefs[0][1]].setTextId(currentGame.activeIds[idx]);
            cardGrid[slotIndex][Board.slotRefs[1][1]].setTextId(currentGame.activeIds[current]);
            cardGrid[slotIndex][Board.slotRefs[2][1]].setTextId(currentGame.activeIds[next]);
            (Board.getSprite(0)).textId = -10;
            (Board.getSprite(1)).textId = -10;
            (Board.getSprite(2)).textId = -10;
            return;
          } 
          bestTimes[slotIndex] = 0;
          setSlotPaused(id, true);
          return;

        case 4:
          if (getSlotState(id) != 2) {

            for (int idx = 0; idx < Board.itemCounts[slotIndex]; idx++) {
              Sprite sprite;
              
              if ((sprite = board.getItem(slotIndex, idx)).type == 0 && sprite.imageIndex == 22) {
                
                sprite.visible = true;
                board.removeItem(slotIndex, idx);
              } 
            } 
            
            if (getSlotState(id) == 0)
            {
              for (int idx = 0; idx < labelLength; idx++) {
                Sprite sprite = spriteFactory.createLabel(Board.getSprite(idx + 3), (byte)Board.labelStyle, statusText
                    .substring(idx, idx + 1), 2);
                board.add(sprite);
              } 
            }

            setSlotPaused(22, false);
            clearTimerFlag(addTimer(1000, 63, false));

            bestTimes[slotIndex] = (short)(maxTimers[slotIndex] - 1);
            setSlotPaused(id, true);
            return;
          } 
          return;
        case 24: {
          // the last label character goes onto the slot's first matching item
          int idx;
          // After this loop idx is labelLength - 1, so the last character is the one placed on the
          // matching item. With labelLength 4, characters 0 to 2 go on actors 0 to 2 and character
          // 3 goes on the item.
          for (idx = 0; idx < labelLength - 1; idx++) {
            Sprite sprite = spriteFactory.createLabel(Board.actors[idx], (byte)Board.labelStyle, statusText
                .substring(idx, idx + 1), 2);
            board.add(sprite);
          } 
          
          for (int j = 0; j < Board.itemCounts[slotIndex]; j++) {
            if (Board.items[slotIndex][j].type == 0 && Board.items[slotIndex][j].imageIndex == 22) {
              
              Sprite sprite = spriteFactory.createLabel(Board.items[slotIndex][j], (byte)Board.labelStyle, statusText
                  .substring(idx, idx + 1), 2);
              board.add(sprite);
              break;
            } 
          } 
          setSlotPaused(22, false);
          clearTimerFlag(addTimer(1000, 63, false));

          bestTimes[slotIndex] = (short)(maxTimers[slotIndex] - 1);
          setSlotPaused(id, true);
          return;
        }
        case 3:
        case 37:
          Sprite.drawMode = 0;
          
          // In phases 4, 19 and 25 the slot holds frame 0. It locks only while paused2 is clear.
          switch (currentGame.phase) {
            
            case 4:
            case 19:
            case 25:
              bestTimes[slotIndex] = 0;
              
              if (!paused2) {
                
                setSlotPaused(id, true);
                return;
              } 
              if (currentGame.phase == 25) {
                Sprite.drawMode = 3;
              }
              return;
          } 
          currentGame.getTimerId(currentGame.byteE);
          return;

        case 32:
          if (isSlotNotReversed(slotIndex)) {
            
            bestTimes[slotIndex] = (short)(maxTimers[slotIndex] - 1);
          }
          setSlotPaused(id, true);
          return;
        
        case 42:
          Resources.release();
          currentGame.getTimerId(currentGame.byteE);
          return;

        case 22:
          setSlotPaused(id, true);
          if (getSlotState(id) == 0)
          {
            setFlag(59);
          }
          return;

        case 25:
        case 26:
        case 27:
        case 28:
          // Clears items 115 and 91 from this slot, and type-0 item 36 from the slot of id 30,
          // before the counters reset.
          for (int idx = 0; idx < Board.itemCounts[slotIndex]; idx++) {
            if ((Board.items[slotIndex][idx]).imageIndex == 115)
            {
              board.removeItem(slotIndex, idx);
            }
          } 
          for (int idx = 0; idx < Board.itemCounts[slotIndex]; idx++) {
            if ((Board.items[slotIndex][idx]).imageIndex == 91)
            {
              board.removeItem(slotIndex, idx);
            }
          } 

          int otherSlot = findSlotIndex(30);
          for (int idx = 0; idx < Board.itemCounts[otherSlot]; idx++) {
            if ((Board.items[otherSlot][idx]).type == 0 && (Board.items[otherSlot][idx]).imageIndex == 36)
            {
              board.removeItem(otherSlot, idx);
            }
          } 
          
          bonusCounter = 0;
          cursorPos = 0;
          bestTimes[slotIndex] = (short)(maxTimers[slotIndex] - 1);
          setSlotPaused(id, true);
          setSlotPaused(22, false);
          return;
        
        case 29:
        case 1029:
          handleTilePick(id, code, value, slotIndex);
          return;
      } 
      
      bestTimes[slotIndex] = 0;
      setSlotPaused(id, true);
    } catch (Exception ex) {
      Exception error = ex;

      ex.printStackTrace();
      return;
    } 
  } private static final boolean isSlotNotReversed(int slot) {
    // True means the slot steps forward.
    if ((cursorX & 1 << slot) == 0) {
      return true;
    }

    return false;
  }
}
