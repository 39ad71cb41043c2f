/*
 * Loads the purchase items from a text resource, then drives one item's prompt each frame.
 * paintPrompt lays out the paged description; once the confirm key opens the dialog, it counts
 * dialogTimer ticks, starts a worker thread that sends the message and blocks until it is done. It
 * then deducts one message and grants the reward when the count reaches zero, or reopens the
 * prompt for the next send. The static arrays are parallel, one entry per item, indexed by
 * currentIndex; idle and confirmed pass state between the worker and the painting thread.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The paid-feature prompt. A purchase is a text message: each /payPoint.txt item holds the number
 * (titles) and the text (descriptions) that pollReady sends, and it is paid only when the send
 * goes through; an unpaid purchase ends in skipItem and grants nothing.
 */

public class PayPrompt implements Runnable
{
	/**
	 * Set false while a worker send is in progress; run sets it back to true, and tick 6 of the
	 * dialog waits for that.
	 */
	public static boolean idle = true;
	private Thread worker = null; 
	static byte[] types;
	/**
	 * Messages still to send for each item; starts at costs / unitPrices, e.g. cost 6 and unit
	 * price 2 give 3, while cost 5 and unit price 2 give 2 by integer division.
	 */
	static byte[] remaining;
	static String[] names;
	static String[] messages;
	static byte[] costs;
	/**
	 * Every quota below divides by this, so a zero entry throws ArithmeticException as soon as
	 * loadConfig reaches that item.
	 */
	static byte[] unitPrices;						
 	static String[] titles;						
 	static String[] descriptions;						
 	/**
 	 * A nonzero entry makes refillIfNeeded restore the full quota after a reward, so the item can
 	 * be bought again.
 	 */
 	static byte[] autoRefill;						
 	/**
 	 * From the first config line; when true, the confirm key and its label only work on the last
 	 * page of the text.
 	 */
 	static boolean skipAllowed;
 	/**
 	 * From the second config line; when true, each stored message gets a prefix that names the
 	 * item.
 	 */
 	static boolean showHint;
 	/**
 	 * Frames since the dialog opened: 5 starts the send, 6 holds until idle, 20 switches to the
 	 * status text, 40 applies the outcome.
 	 */
 	private int dialogTimer;
 	public static final byte ITEM_0 = 0;
 	public static final byte ITEM_1 = 1;
 	public static final byte ITEM_2 = 2;
 	public static final byte ITEM_3 = 3;
 	public static final byte ITEM_4 = 4;
 	public static final byte ITEM_5 = 5;
 	public static final byte ITEM_6 = 6;
 	public static final byte ITEM_7 = 7;
	public static int currentIndex;
	boolean showDialog;
	int pageCount;
	int pageIndex;
	/**
	 * Result of the last send; written on the worker thread and read by paintPrompt once the timer
	 * reaches 40.
	 */
	static boolean confirmed = true;
	public static final byte SHOP_0 = 0;
	public static final byte SHOP_1 = 1;
	public static final byte SHOP_2 = 2;
	public static final byte SHOP_3 = 3;
	public static final byte SHOP_4 = 4;
	public static final byte SHOP_5 = 5;
	public static final byte SHOP_6 = 6;
	public static final byte SHOP_7 = 7;
	public static final byte SHOP_8 = 8;
	public static final byte SHOP_10 = 10;
	public static final byte SHOP_11 = 11;
	public static final byte SHOP_12 = 12;
	public static final byte SHOP_13 = 13;
	public static final byte SHOP_14 = 14;
	public static final byte SHOP_20 = 20;
	public static final byte SHOP_21 = 21;
	public static final byte SHOP_22 = 22;
	public static final byte SHOP_23 = 23;
	public static final byte SHOP_24 = 24;
	public static final byte SHOP_30 = 30;
	public static final byte SHOP_31 = 31;
	public static final byte SHOP_32 = 32;
	public static final byte SHOP_33 = 33;
	public static final byte SHOP_34 = 34;
	public static final byte SHOP_35 = 35;
	public static final byte SHOP_36 = 36;
	public static final byte SHOP_37 = 37;
	public static final byte SHOP_38 = 38;
	public static final byte SHOP_39 = 39;
	public static final byte SHOP_40 = 40;
	public static final byte SHOP_41 = 41;
	public static final byte SHOP_42 = 42;
	public static final byte SHOP_43 = 43;
	public static final byte SHOP_44 = 44;
	public static final byte SHOP_45 = 45;
	public static final byte SHOP_46 = 46;
	public static final byte SHOP_47 = 47;
	public static final byte SHOP_48 = 48;
	public static final byte SHOP_49 = 49;
	public static final byte SHOP_50 = 50;
	public static final byte SHOP_51 = 51;
	public static final byte SHOP_52 = 52;
	public static final byte SHOP_53 = 53;
	public static final byte SHOP_54 = 54;
	public static final byte SHOP_55 = 55;
	public static final byte SHOP_56 = 56;
	public static final byte SHOP_57 = 57;
	public static final byte SHOP_58 = 58;
	public static final byte SHOP_59 = 59;
	public static final byte SHOP_60 = 60;
	public static final byte SHOP_61 = 61;
	public static final byte SHOP_62 = 62;
	public static final byte SHOP_63 = 63;
	public static final byte SHOP_64 = 64;
	public static final byte SHOP_70 = 70;
	public static final byte SHOP_71 = 71;
	public static final byte SHOP_72 = 72;
	public static final byte SHOP_73 = 73;
	public static final byte SHOP_74 = 74;
	public static final byte SHOP_80 = 80;
	public static final byte SHOP_81 = 81;
	public static final byte SHOP_82 = 82;
	public static final byte SHOP_83 = 83;
	public static final byte SHOP_84 = 84;
	public static final byte SHOP_85 = 85;
	public static final byte SHOP_86 = 86;
	public static final byte SHOP_87 = 87;
	public static final byte SHOP_88 = 88;
	public static final byte SHOP_89 = 89;
	
	private int linesPerPage = 9;
	private int charsPerLine = 11;

	/**
	 * Class.forName checks that the messaging API is present; a failure only prints the stack
	 * trace, and the config still loads.
	 */
	public PayPrompt()
	{
		try
		{
			Class.forName("javax.wireless.messaging.Message");
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
		}		
		loadConfig();
	}

	// The first two lines hold "key=value" flags, every further line one '#'-separated item
	private void loadConfig()
	{
		// lines[0] and lines[1] are read unchecked, so the text must hold at least the two flag
		// lines.
		String configText = SceneLoader.readResourceText("/payPoint.txt");
		String[] lines = EventScript.splitTrimmed(configText, "\n");
		String firstLine = EventScript.splitTrimmed(lines[0], "=")[1];
		skipAllowed = firstLine.equals("true"); 
		String secondLine = EventScript.splitTrimmed(lines[1], "=")[1];
		showHint = secondLine.equals("true"); 
		
		// Item lines follow the two flag lines, e.g. five lines give three items.
		int itemCount = lines.length - 2;
		
		remaining = new byte[itemCount];
		unitPrices = new byte[itemCount];
		titles = new String[itemCount];
		descriptions = new String[itemCount];
		types = new byte[itemCount];
		costs = new byte[itemCount];
		autoRefill = new byte[itemCount];
		names = new String[itemCount];
		messages = new String[itemCount];
		
		for(int i = 0; i < itemCount; i++)
		{
			// Fields in order: unit price, number, text, type, cost, refill flag, name, message
			// text; Byte.parseByte throws NumberFormatException for values outside -128..127.
			String[] parts = EventScript.splitTrimmed(lines[i + 2], "#");
			unitPrices[i] = Byte.parseByte(parts[0]);
			titles[i] = parts[1];
			descriptions[i] = parts[2];
			types[i] = Byte.parseByte(parts[3]);
			costs[i] = Byte.parseByte(parts[4]);
			autoRefill[i] = Byte.parseByte(parts[5]);
			names[i] = parts[6];
			remaining[i] = (byte)(costs[i] / unitPrices[i]);
			
			String unitPrice = unitPrices[i] + "";
			String portCount = remaining[i] + "";
			String costStr = costs[i] + "";
			
			if(showHint)
			{
				messages[i] = "点击“确定”，短信点播看游戏秘技，可开启[" + names[i] + "" + parts[7] + unitPrice + portCount + costStr + "";
			}
			else
			{
				messages[i] = parts[7] + unitPrice + portCount + costStr + "";
			}
		}
	}

	/**
	 * An index of -1 keeps the current item and scene and only clears paging and dialog state,
	 * which is how paintPrompt returns to the prompt after a partial payment.
	 */
	public void selectItem(int index)
	{
		if(index != -1)
		{
			MainCanvas.setScene((byte)99);
			currentIndex = index;
		}
		resetState();
	}
	
	/**
	 * True while no message of the current item has been sent; paintPrompt then shows the stored
	 * message instead of a progress text.
	 */
	private boolean isUntouched()
	{
		return remaining[currentIndex] == (costs[currentIndex] / unitPrices[currentIndex]);
	}

	private void resetState()
	{
		showDialog = false;
		pageCount = 0;
		pageIndex = 0;
		dialogTimer = 0;
	}

	/**
	 * The worker starts inside the synchronized block, and its notifyAll needs the same lock, so
	 * it can only run once wait has released the lock; starting it outside could let the notify
	 * come before the wait and leave this thread waiting.
	 */
	private void waitForSync()
	{
		idle = false;
		worker = new Thread(this);
		synchronized(GameMIDlet.instance.repaintThread)
		{
			worker.start();
			try
			{
				GameMIDlet.instance.repaintThread.wait();
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}

	public void paintPrompt(Graphics g, int x, int y)
	{
		Painter.queueRect((byte)1, x, y, 240, 320, true, 20, 0, 1);
		String description = messages[currentIndex];
		
		if( !isUntouched() )
		{
			// Progress example: cost 6 and unit price 2 give a quota of 3; with 2 remaining, 1 has
			// been sent and the text asks about message 2.
			int totalQuota = costs[currentIndex] / unitPrices[currentIndex];
			int usedCount = totalQuota - remaining[currentIndex];
			description = "" + names[currentIndex] + "]功能，需要花费" + costs[currentIndex] + "" + totalQuota + "" + unitPrices[currentIndex] + "元/条（不含通讯费）。您已经发送了" + usedCount + "条短信，是否继续发送第" + (usedCount + 1) + "";
		}
		
		String[] wordLines = MainCanvas.wrapText(description, charsPerLine);
		
		// Rounds up to whole pages, e.g. 19 lines give 18 / 9 + 1 = 3; zero lines still give one
		// page, because Java truncates -1 / 9 to 0.
		pageCount = (wordLines.length - 1) / linesPerPage + 1;
		
		// Wraps a page index that falls out of range after the text changes, e.g. 3 with two pages
		// becomes (3 + 2) % 2 = 1, and -1 becomes the last page.
		if( pageIndex >= pageCount || pageIndex < 0 )
		{
			pageIndex = (pageIndex + pageCount) % pageCount;
		}
		
		int displayStart = pageIndex * linesPerPage;
		for (int i = 0; i < linesPerPage && (displayStart + i) < wordLines.length; i++)
		{
			String line = wordLines[displayStart + i];
			int lineY = y + 10 + i * 19;
			Painter.queueText((byte)4, line, x + 120, lineY, 17, 0xFFF8A9, 10);
		}
		
		if(pageIndex != 0)
		{
			// The arrows blink: white on one frame in three, red on the others.
			int arrowColor = (MainCanvas.frameCounter % 3 == 0) ? 0xFFFFFF : 0xFF0000;
			Painter.queueText((byte)4, "<<", x + 120 - 1, y + 320 - 1, 40, arrowColor, 10);						
		}
		
		if(pageIndex != (pageCount - 1))
		{
			int arrowColor = (MainCanvas.frameCounter % 3 == 0) ? 0xFFFFFF : 0xFF0000;
			Painter.queueText((byte)4, ">>", x + 120 + 1, y + 320 - 1, 36, arrowColor, 10);						
		}

		if(showDialog)
		{
			// Three nested rectangles, each one pixel smaller, draw a black box with a blue
			// border.
			Painter.queueRect((byte)1, x + 120 - 60, y + 160 - 10, 124, 28, true, 20, 0, 1150);
			Painter.queueRect((byte)1, x + 120 - 60 + 1, y + 160 - 10 + 1, 122, 26, true, 20, 0x6EB0FF, 1150);
			Painter.queueRect((byte)1, x + 120 - 60 + 2, y + 160 - 10 + 2, 120, 24, true, 20, 0, 1150);
			
			// At tick 5 the worker thread is started; tick 6 waits until it has finished
			if(dialogTimer == 5)
			{
				waitForSync();
				dialogTimer++;
			}
			else if(dialogTimer == 6)
			{
				// Stays at tick 6 across frames until run has set idle, so the outcome is never
				// read before the send finishes.
				if(idle)
				{
					dialogTimer++;
				}
			}
			else
			{
				// Every other tick advances one per painted frame, so the send starts on the sixth
				// frame after the dialog opens.
				dialogTimer++;
			}
			
			if(dialogTimer < 20)
			{
				Painter.queueText((byte)4, "", x + 120, y + 160 - 10 + 2, 17, 0xFFFFFF, 1200);
			}
			else
			{
				String statusText = confirmed ? "" : "";
				Painter.queueText((byte)4, statusText, x + 120, y + 160 - 10 + 2, 17, 0xFFFFFF, 1200);
			}
			
			// Handled once, because resetState below closes the dialog and clears the timer.
			if(dialogTimer >= 40)
			{
				if(confirmed)
				{
					// A successful send uses up one message; at zero the reward is granted,
					// otherwise the prompt reopens for the next message.
					remaining[currentIndex]--;
					
					boolean quotaExhausted = (remaining[currentIndex] == 0);
					if(quotaExhausted)
					{
						applyReward();
					}
					else
					{
						selectItem(-1);
						dialogTimer = 0;
					}
				}
				else
				{
					// A failed send leaves through skipItem and grants nothing.
					skipItem();
				}
				
				resetState();
			}
		}
		
		// Hides the confirm label under the same condition that makes onKey ignore the confirm
		// key.
		if( !(skipAllowed && pageIndex != (pageCount - 1)) )
		{
			Painter.queueText((byte)4, "", x + 2, y + 320 - 2, 36, 0xFFF8A9, 500);																		
		}
		Painter.queueText((byte)4, "", x + 240 - 2, y + 320 - 2, 40, 0xFFF8A9, 500);						
	}

	/**
	 * Keys are ignored while the dialog is open, so a second send cannot start mid-dialog; raw
	 * codes -3 and -4 page like keys 4 and 6.
	 */
	public void onKey(int key)
	{
		if(showDialog)
			return;
			
		switch(key)
		{
		case Canvas.KEY_NUM4:
		case -3:
			if(pageIndex > 0)
				pageIndex--;
			break;
		case Canvas.KEY_NUM6:
		case -4:
			if(pageIndex < pageCount - 1)
				pageIndex++;
			break;
		case -6:
			if( !(skipAllowed && pageIndex != (pageCount - 1)) )
			{
				showDialog = true;
			}
			break;
		case -7:
			skipItem();
			break;				
		}
	}

	/**
	 * Only items with a nonzero refill flag get their full quota back; the rest stay at zero after
	 * their reward.
	 */
	private void refillIfNeeded()
	{
		boolean needRefill = (autoRefill[currentIndex] != 0);
		if(needRefill)
		{
			remaining[currentIndex] = (byte)(costs[currentIndex] / unitPrices[currentIndex]);
		}
	}
	
	static boolean hasRemaining(int index)
	{
		return remaining[index] > 0;
	}

	/**
	 * Returns the first item with the given type; with no match it returns 0, the same as a match
	 * on the first item.
	 */
	byte indexOfType( int type )
	{
		for( int i = 0; i < types.length; i++ )
		{
			if( types[ i ] == type )
			{
				return (byte) i;
			}
		}
		
		return (byte) 0;
	}	
	
	/**
	 * The loop body runs once: it sends, wakes the thread waiting in waitForSync, then sets idle,
	 * which releases tick 6.
	 */
	public void run()
	{
		while (!idle)
		{
			pollReady();
			
			synchronized(GameMIDlet.instance.repaintThread)
			{
				GameMIDlet.instance.repaintThread.notifyAll();
			}
			
			idle = true;
		}
	}

	/**
	 * Sends the descriptions entry to the number in titles; any exception from opening, casting or
	 * sending sets confirmed to false, and the finally block closes the connection even when send
	 * throws.
	 */
	private boolean pollReady()
	{
		try
		{
			MessageConnection connection = (MessageConnection) Connector.open("sms://" + titles[currentIndex]);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(descriptions[currentIndex]);
			try
			{
				connection.send(message);
				confirmed = true;
			}
			finally
			{
				connection.close();
			}
		}
		catch(Exception e1)
		{
			confirmed = false;
		}
		return confirmed;
	}

	/**
	 * Types without a case grant nothing here, but the quota still refills and the save data is
	 * still written.
	 */
	private void applyReward()
	{
		byte itemType = types[currentIndex];
		
		switch(itemType)
		{
		case SHOP_0:
			MainCanvas.showMessage(new String[]{ "四倍经验状态开启" });
			MainCanvas.setScene((byte)98);
			break;
		case SHOP_1:
			MainCanvas.showMessage(new String[]{ "四倍金钱状态开启" });
			MainCanvas.setScene((byte)98);
			break;
		case SHOP_2:
			 GameScreen.healAndRewardParty();
			MainCanvas.setScene((byte)22);
			break;
		case SHOP_3:
			MainCanvas.showMessage(new String[]{ "您可以随时保存" });
			MainCanvas.setScene((byte)98);
			break;
		case SHOP_4:
			MainCanvas.showMessage(new String[]{ "您获得一个新功能", "", "7号键开启/取消" });
			MainCanvas.setScene((byte)98);
			break;
		case SHOP_5:
			GameScreen.levelUpParty();
			MainCanvas.setScene((byte)98);
			break;
		case SHOP_6:
			GameScreen.gold += 50000;
			MainCanvas.showMessage(new String[]{ "" });
			MainCanvas.setScene((byte)98);
			break;
		case SHOP_10:
			MainCanvas.setScene((byte)7);
			break;
		case SHOP_20:
			MainCanvas.showMessage(new String[]{"等级上限开放"});
			MainCanvas.setScene((byte)7);
			break;				
		case SHOP_30:
			GameScreen.addToBag(new byte[]{}, GameScreen.bagSlots);
			GameScreen.addToBag(new byte[]{}, GameScreen.bagSlots);
			GameScreen.addToBag(new byte[]{}, GameScreen.bagSlots);
			MainCanvas.showMessage(new String[]{"获得罗刹套装"});
			MainCanvas.setScene((byte)98);
			break;			
		case SHOP_31:
			GameScreen.addToBag(new byte[]{}, GameScreen.bagSlots);
			GameScreen.addToBag(new byte[]{}, GameScreen.bagSlots);
			GameScreen.addToBag(new byte[]{}, GameScreen.bagSlots);
			MainCanvas.showMessage(new String[]{"获得璇玑套装"});
			MainCanvas.setScene((byte)98);
			break;
			
		case SHOP_32:
			GameScreen.addToBag(new byte[]{}, GameScreen.bagSlots);
			GameScreen.addToBag(new byte[]{}, GameScreen.bagSlots);
			GameScreen.addToBag(new byte[]{}, GameScreen.bagSlots);
			MainCanvas.showMessage(new String[]{"获得战神套装"});
			MainCanvas.setScene((byte)98);
			break;

		case SHOP_80:
			SceneLoader.flags[233] = 1;
			SceneLoader.currentScene = 5;
			 MainCanvas.showMessage(new String[]{ "" });
			  MainCanvas.setScene((byte)7);
			  break;
		case SHOP_81:
			SceneLoader.flags[234] = 1;
			SceneLoader.currentScene = 5;
			 MainCanvas.showMessage(new String[]{ "" });
			  MainCanvas.setScene((byte)7);
			  break;	
		case SHOP_82:
			 MainCanvas.showMessage(new String[]{ "" });
			 MainCanvas.setScene((byte)98);
			break;									
		}
		
		refillIfNeeded();
		MainCanvas.writeSaveData();
	}
	
	/**
	 * Chooses the scene to return to for an unpaid item; any type without a case goes to scene 98.
	 */
	private void skipItem()
	{
		byte itemType = types[currentIndex];
		
		switch(itemType)
		{
		case SHOP_2:
			MainCanvas.setScene((byte)15);
			break;
		case SHOP_10:
			// Type SHOP_10 sets up a spawn, a scene request, two flags and a one-member party
			// instead of changing the canvas scene.
			GameScreen.setPendingSpawn(112, 592, 1, true);
			GameScreen.requestScene(9);
			SceneLoader.flags[15] = 0;
			SceneLoader.flags[13] = 1;
			GameScreen.pendingParty = new byte[]{0};
			break;
		case SHOP_20:
			MainCanvas.setScene((byte)7);
			break;
		case SHOP_80:
		case SHOP_81:
			MainCanvas.setScene((byte)7);
			break;									
		default:
			MainCanvas.setScene((byte)98);
		}
	}
}
