import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen{
	private static GameState battle;
	private static TextTable inputHandler;
	private static Random random=new Random();
	private static int screenWidth;
	private static int screenHeight;
	public static int defaultScale=100;
	private static StringBuffer textBuffer;
	private static byte dirtyFlag;
	private static byte cursorMode=0;
	private static Image backImage=null;
	 private static final int[]angleTable=new int[]{0
    ,24895
    ,45955
    ,60060 };
	private static int fontTitle=-1;
	public static int count;
	private static int fontBody=-1;
	public static int lineHeight;
	private static int gridWidth=10,mapCols=10;
	private static int[][]cellData=null;
	private static int mapOffsetX;
	private static int mapWidthPx;
	private static int rowCount;
	private static int cellSize;
	private static int originX;
	private static int clipRight;
	private static int clipTop;
	private static int clipBottom;
	
	private static int viewLeft;
	private static int viewTop;
	
	private static int armyCount;
	private static int battleTimer;
	
	private static int cityLimit;
	private static int boundsRight;
	private static int boundsTop;
	private static int boundsBottom;
	private static int halfCols;
	private static int culture;
	private static int[]pathX=new int[200];
	private static int[]pathY=new int[200];
	private static int[]pathOccupant=new int[200];
	private static int startTile;
	private static int endTile;
	private static int fadeLevel=127;
	private static Sprite cityIcon=null;
	private static  Sprite cursorSprite;
	private static int animIndex=0;
	private static  int boxWidth;
	private static  int boxHeight;
	private static int halfCols2;
	private static int halfRows;
	
	private static int cachedViewX=-1000;
	private static int cachedViewY=-1000;
	private static int backBufCols;
	private static int backBufRows;
	private static Image backBuffer=null;
	private static  int accumulator;
	private static int[] levelGold;
	private static int[] ammoTable,damageTable;
	private static int selectedTower=0;
	private static int cursorIndex=-1;
	private static int gateRepRequired;
	private static int currentWeight;
	private static int ammo=-1;
	private static Image atlasImage;
	 private static byte[]atlasData;
	private static int nodeCount;
	private static  int[]activeSlots;
	private static int activeCount=0;
    
	private static int currentEra;
	private static int antIndex;
	private static  int earnedGold;
	
	private static  int foodCount;
    private static  int costScaleA,costScaleB,costA,costB;
	private static int initialGold,initialFood,iconXA,iconXB,friction,iconY;
    
	private static int actionPoints;
	private static int citadelIndex;
	
	private static int fatigueTimer;
	
	private static int cooldown;
	 private static int enemiesLeft=0;
	 private static int queuedCount=0;
	private static Sprite antSprite=null;
	private static final int[]ageDurations;
	private static final int[]ageIndexMap;
	private static int[][]antFrames;
	private static final int[]enemyActive;
    private static final int[]enemyOrder;
	private static Sprite nextLevel;
	private static Sprite cellSprite;
	private static Sprite menuPanel;
	
	private static  int popupOffsetX;
	private static  int popupOffsetY;
    private static final int[]techUnlocked;
	private static int[][][]animCells;
	
	private static int savedRow;
	private static int savedCol;
	private static final int[]labelX;
    private static final int[]labelWidth;
	
	private static Sprite cursorSprite2;
	private static int mapViewWidth;
	private static int costLimit;
	private static int[]armyOwner,armyX,armyHp,armyAttack,armyDefense;
	private static int enemyCount;
	private static int eventCount;
	private static int eventFlag;
	private static int[]buildLevels;
	private static Image enemyImage;
	private static  byte[]spriteData;
	private static int maxBuildings;
	private static int[]buildQueue,buildTargets;
	private static Sprite arrowSprite;
	private static int itemSpan;
	private static int panelHeight;
	private static int currentCiv;
	private static int flagBits;
	private static final int[]tutorialSteps;
	private static int selectedRow;
	private static int selectedCol;
	private static int bonusA;
	private static Image cellImage;
	
	private static Sprite[]borderSprites;
	private static Image markImage;
	private static Image flagImage;
	private static Sprite iconSprite;
	private static Sprite counterSprite;
	private static Sprite cityBar;
	private static int flashTimer;
	private static int hudWidth;
	private static int hudBottom,barHeight;
	private static int dirtyFlags;
	private static byte[]frameData;
	private static Image backgroundImage;
	private static int frameCount;
	private static Image menuImage;
	private static Sprite arrowSprite2;
	private static int keyCode;
	private static boolean fullscreenEnabled;
	private static Sprite countryIconsSprite;
	private static boolean fromMenu;
	private static int continueIndex;
	private static int linkIndex;
	private static Image logoImage;
	private static long lastTickSample,tickSample,lastTickTime2,lockedMask;
	private static boolean finishOnLoad;
	private static boolean loadAllTasks;
	private static boolean synchronousLoad;
	private static final void applySaveData(){
		
			// The caller must have set saveReader and saveStream. They and loadPending are cleared
			// before parsing, so a save that fails to parse is not applied a second time.
			DataInputStream dis=saveReader;
			ByteArrayInputStream bis=saveStream;
			loadPending=false;
			saveReader=null;
			saveStream=null;
			try{
				// The fields after the slot records are read in the same order writeSave writes
				// them. Changing one order without the other shifts every later field.
				int slotCount=dis.readInt();
				for(int index=0;index < slotCount;index++){
					placeSlot(dis.readInt(),dis.readInt()
						,dis.readInt(),dis.readInt());
				}
				flagBits=dis.readInt();
				for(int index=0;index < tutorialSteps.length;index++){
					tutorialSteps[index]=dis.readInt();
					// A stored step value of 2 replays that step's tech effect, so restored state
					// matches a game that reached it normally.
					if(tutorialSteps[index]==2){
						applyTechEffect(index);
					}
				}
				accumulator=dis.readInt();
				// Rescales accumulator to 0..19. For example, accumulator 50 against
				// gateRepRequired 100 gives 9 after integer division. A gateRepRequired of 0
				// throws, and the remaining fields keep their old values.
				flashTimer=(19 * accumulator) / gateRepRequired;
				earnedGold=dis.readInt();
				foodCount=dis.readInt();
				bonusA=dis.readInt();
				actionPoints=dis.readInt();
				fatigueTimer=dis.readInt();
				cooldown=dis.readInt();
			}catch(Exception e){
				
			}
			try{
				dis.close();
			}catch(Exception e){
			}
			try{
				bis.close();
			}catch(Exception e){
			}
		
	}
	
	private final static void writeSave(){
		ByteArrayOutputStream byteOutput=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(byteOutput);
		try{
			dos.writeInt(currentEra);
			dos.writeInt(antIndex);
			dos.writeInt(enemyCount);
			for(int index=0;index < costLimit;index++){
				// Only slots with armyDefense at 0 or above are saved; resetLevel marks every slot
				// -1. Each record is four ints, matching the four arguments placeSlot reads back.
				if(armyDefense[index] >= 0){
					dos.writeInt(armyOwner[index]);
					dos.writeInt(armyX[index]);
					dos.writeInt(armyHp[index]);
					dos.writeInt(armyAttack[index]);
				}
			}
			dos.writeInt(flagBits);
			for(int index=0;index < tutorialSteps.length;index++){
				dos.writeInt(tutorialSteps[index]);
			}
			dos.writeInt(accumulator);
			dos.writeInt(earnedGold);
			dos.writeInt(foodCount);
			dos.writeInt(bonusA);
			dos.writeInt(actionPoints);
			dos.writeInt(fatigueTimer);
			dos.writeInt(cooldown);
			continueIndex=currentCiv;
			// commitSave is reached only if saveRecord returns without throwing. All errors are
			// swallowed.
			Painter.saveRecord("SvG",byteOutput.toByteArray());
			GameCore.commitSave();
		}catch(Exception e){
		}
		try{
			dos.close();
		}catch(Exception e){
		}
		try{
			byteOutput.close();
		}catch(Exception e){
		}
	}
	
	 private final static void setClip(Graphics graphics,int x
			,int y,int width,int height)
	    {
	        graphics.setClip(x,y,width,height); }
        private                 final static void clipRect(Graphics graphics,int x
                                ,int y,int width,int height) { graphics.clipRect(x,y,width,height); }
	private static int dotFrame;
    private static DataInputStream saveReader;
    private static ByteArrayInputStream saveStream;
    private static boolean loadPending;
    private static byte lastByte;
	
	private static final byte postEvent(int code){
        int savedCount=GameCore.queueLength,savedStart=GameCore.queueStart;
        lastByte=(byte)code;
        // The queue is emptied so the dispatch can be detected. If nothing was queued, the
        // previous length and start are put back untouched.
        GameCore.queueLength=0;
        GameCore.dispatchBytes(KeyInput.getKey(),new byte[]{(byte)code},(byte)0);
        if(GameCore.queueLength==0){
            GameCore.queueLength=savedCount;
            GameCore.queueStart=savedStart;
        }
        // Returns lastByte as it stands after dispatch, not necessarily the code passed in.
        return lastByte;
    }
	private final static void forwardKey(int key){
		if(KeyInput.isPressed(key)||KeyInput.isRepeated(key)){
			// keyCode is captured before dispatchInts runs, reading the slot at the current queue
			// length.
			keyCode=GameCore.eventData[GameCore.queueLength];
		}
		GameCore.dispatchInts(key,GameCore.eventData,(byte)0);
	}
	
	/* requests the resources whose bits are set in the mask;
	   loads them now or hands the work to the event loop */
    private static final void requestTasks(long tickTime,boolean synchronous
            ,boolean loadAll,boolean finish){
		// Bits in lockedMask are always added to the request, so they are never unloaded by this
		// path. completeTask is the only place shown that clears them.
		tickSample=tickTime|lockedMask;
		lastTickTime2=tickTime;
		dirtyFlag=1;
		GameScreen.synchronousLoad=synchronous;
        GameScreen.loadAllTasks=loadAll;
        GameScreen.finishOnLoad=finish;
		// If the requested set already equals what is loaded, nothing is loaded and onLevelStart
		// is not run, even when finish is true.
		if(!(lastTickSample==tickSample)){
			if(GameScreen.synchronousLoad){
				processTasks();
			}else{
				postEvent(127);
			}
		}
	}
	private static boolean processTasks(){
		long startTime=System.currentTimeMillis();
		long budget=50L;
		long prevSample=tickSample;
		long bit=1;
		long zeroBits=0L;
        long pending;
		if(loadAllTasks){
			// On a first call with loadAll false, everything loaded that is not locked is dropped.
			// Otherwise only loaded bits that are no longer requested are dropped.
			pending=~tickSample&lastTickSample;
		}else{
			pending=~lockedMask&lastTickSample;
		}
		/* unload resources no longer requested*/
		if(pending!=0){
			while(pending!=0){
				if((pending&bit)!=0){
					unloadTask(bit);
					pending&=~bit;
					lastTickSample&=~bit;
				}
				bit<<=1;
			}
			Painter.collectGarbage();
			if(!synchronousLoad){
				budget-=System.currentTimeMillis()-startTime;
			}
		}
		/* load requested resources within the time budget*/
		loadAllTasks=true;
		long bitCursor=1;
		// Because the unload pass above leaves lastTickSample with no bits outside tickSample, the
		// bits that still differ are exactly the ones to load, so this scan always stops on one.
		// bitCursor restarts at 1 on every call, so a resumed call rescans from the lowest bit.
		while(lastTickSample!=tickSample&&budget > 0){
			for(;(lastTickSample&bitCursor)==(prevSample&bitCursor);
                    bitCursor<<=1){
				                }
			loadTask(bitCursor);
			lastTickSample|=bitCursor;
			// The 50 ms budget is only spent on asynchronous loads. A synchronous load runs until
			// every requested bit is loaded.
			if(!synchronousLoad){
				budget-=System.currentTimeMillis()-startTime;
			}
			bitCursor<<=1;
		}
		if(lastTickSample==tickSample){
			if(finishOnLoad){
				onLevelStart();
			}
			return true;
		}else{
			// Returning false means loading ran out of budget and processTasks must be called
			// again to finish.
			return false;
		}
	}
	private static void onLevelStart(){
		/* initialises state based on loaded media*/
		if(lastTickTime2==413406463497L){
			barHeight=2+count;
			itemSpan=screenWidth-2;
			if(itemSpan >  132){
				itemSpan=132;
			}
			panelHeight=screenHeight-2;
			panelHeight-=barHeight;
			// Subtraction binds before the shift: a 40 px wide button gives 12 and 16.
			setOffsetPair(
					cellImage.getWidth()-16 >> 1
					,cellImage.getWidth()-8 >> 1);
		}else if(lastTickTime2==8070450807125704342L){
			boxWidth=cursorSprite.frameWidth;
			boxHeight=cursorSprite.frameHeight;
			halfCols2=boxWidth >> 1;
			halfRows=boxHeight >> 1;
			mapOffsetX=fixedDiv(boxHeight << 16,8388608);
			mapViewWidth=fixedDiv(65536,halfCols2 << 16)+1;
			mapWidthPx=boxWidth*halfCols;
			rowCount=boxHeight*culture;
			hudWidth=screenWidth;
			hudBottom=5+counterSprite.frameHeight
                    +(cityBar.frameHeight >  lineHeight?(int)cityBar.frameHeight:lineHeight);
			armyCount=screenWidth;
			battleTimer=screenHeight-hudBottom-barHeight;
			// The visible map area is clamped to the map's pixel size. With screenWidth 240 and
			// mapWidthPx 200, armyCount is 200 and viewLeft is 20.
			if(mapWidthPx < armyCount){
				armyCount=mapWidthPx;
			}
			if(rowCount < battleTimer){
				battleTimer=rowCount;
			}
			viewLeft=screenWidth-armyCount >> 1;
			viewTop=((screenHeight-hudBottom-barHeight-battleTimer)
			     >> 1)+hudBottom;
			// The bounds extend 22 px left and right of the map view, one tile height above it and
			// 27 px below it.
			cityLimit=viewLeft-22;
			boundsRight=viewLeft+armyCount+22;
			boundsTop=viewTop-boxHeight;
			boundsBottom=viewTop+battleTimer+27;
			clipRight=halfCols2*halfCols+viewLeft;
			originX=clipRight-(mapWidthPx-armyCount);
			clipBottom=-halfRows*halfCols+viewTop;
			clipTop=clipBottom-(rowCount-battleTimer);
			labelWidth[0]=animCells[0].length*cellSprite.frameWidth;
			labelWidth[1]=animCells[1].length*cellSprite.frameWidth;
			labelWidth[2]=animCells[2].length*cellSprite.frameWidth;
			int popupWidth=menuPanel.frameHeight*5;
			// popupWidth is never below 40. labelX[2] uses twice the mini-icon height instead.
			if(40 > popupWidth){
				popupWidth=40;
			}
			labelX[0]=cellSprite.frameHeight*animCells[0][0].length
			           +(arrowSprite.frameHeight >> 1)
                    +popupWidth+lineHeight+1;
			labelX[1]=cellSprite.frameHeight*animCells[1][0].length
			           +(arrowSprite.frameHeight >> 1)
                    +popupWidth+lineHeight;
			labelX[2]=cellSprite.frameHeight*animCells[2][0].length
			           +(arrowSprite.frameHeight >> 1)+lineHeight
			           +(menuPanel.frameHeight << 1);
			popupOffsetX=cellSprite.frameWidth-nextLevel.frameWidth >> 1;
			popupOffsetY=cellSprite.frameHeight-nextLevel.frameHeight >> 1;
			if(loadPending){
				applySaveData();
			}
			// This runs after applySaveData, so the current fullscreen setting always overrides
			// bit 0 of a loaded flagBits.
			if(fullscreenEnabled){
				flagBits&=~1;
			}else{
				flagBits|=1;
			}
			addIsoNodes();
			setState(0,-1);
			setMode(1,-1);
			
			selectCell(pathX[endTile+1],pathY[endTile+1]);
			initRangeTables();
			sortDrawOrder();
			if(fromMenu){
				setState(3,-1);
				
				handleKey(KeyInput.getKey());
			}else{
				openMenu(0,-1,true);
			}
			savedRow=0;
			savedCol=0;
			// The back buffer is built only once and then kept. With armyCount 200 and halfCols2
			// 16, it is 14 columns and 15*16 = 240 px wide.
			if(backBuffer==null){
				backBufCols=(armyCount/halfCols2)+2;
				backBufRows=(battleTimer/halfRows)+2;
				backBuffer=Image.createImage(
				        (backBufCols+1)*halfCols2
						,(backBufRows+1)*halfRows);
			}
			// Resets to the initial -1000 so no cached view position carries into the new level.
			cachedViewX=-1000;
			cachedViewY=-1000;
		}
	}
	
	private static void completeTask(long mask){
		unloadTask(mask);
		// Clearing the lock bit lets later requests drop this resource like any other.
		lockedMask&=~mask;
	}
	private static void unloadTask(long mask){
		// Each branch matches one single-bit mask, so a combined mask matches nothing and unloads
		// nothing. Callers must pass one bit at a time, as processTasks does.
		if(mask==1){
			menuImage=null;
		}else if(mask==274877906944L){
			arrowSprite2.release();
			arrowSprite2=null;
		}
		else if(mask==8){
			frameData=null;
			backgroundImage=null;
		}else if(mask==131072){
			countryIconsSprite.release();
			countryIconsSprite=null;
		}else if(mask==65536){
			cursorSprite2.release();
			cursorSprite2=null;
		}else if(mask==512){
			// The font branches check the handle, so a repeated unload does nothing. Sprite
			// branches call release without a null check.
			if(fontTitle>=0){
				flushScreen(fontTitle);
				Painter.releaseFont();
				fontTitle=-1;
			}
		}else if(mask==1024){
			if(fontBody>=0){
				flushScreen(fontBody);
				Painter.releaseFont();
				fontBody=-1;
			}
		}else if(mask==262144){
			counterSprite.release();
			counterSprite=null;
		}else if(mask==524288){
			cityBar.release();
			cityBar=null;
		}else if(mask==8388608){
			arrowSprite.release();
			arrowSprite=null;
		}else if(mask==33554432){
			nextLevel.release();
			nextLevel=null;
		}else if(mask==67108864){
			menuPanel.release();
			menuPanel=null;
		}else if(mask==16777216){
			cellSprite.release();
			cellSprite=null;
		}else if(mask==134217728){
			borderSprites[0].release();
			borderSprites[0]=null;
		}else if(mask==268435456){
			borderSprites[1].release();
			borderSprites[1]=null;
		}else if(mask==536870912){
			borderSprites[2].release();
			borderSprites[2]=null;
		}else if(mask==1073741824){
			cellImage=null;
		}else if(mask==2048){
			iconSprite.release();
			iconSprite=null;
		}else if(mask==2147483648L){
			flagImage=null;
		}else if(mask==4294967296L){
			markImage=null;
        } else if(mask==8589934592L){
			 antSprite.release();
			 antSprite=null;
		 }else if(mask==17179869184L){
			 
		 }else if(mask==34359738368L){
			 
		 }else if(mask==8192){
			 atlasData=null;
			 atlasImage=null;
		 }else if(mask==16384){

		 }else if(mask==4){
			cityIcon.release();
			cityIcon=null;
		}else if(mask==68719476736L){
			cursorSprite.release();
			 cursorSprite=null;
		 }else if(mask==2){
			 spriteData=null;
			 enemyImage=null;
		 }else if(mask==549755813888L){
			 // Both logo bits share logoImage. Unloading either one clears it, and loading both
			 // keeps only the last.
			 logoImage=null;
		 }else if(mask==1099511627776L){
			 logoImage=null;
		 }
	}
	private static void loadTask(long mask){
		Image newImg=null;
		if(mask==1){
			menuImage=Painter.loadImage(
					"/menu");
		}else if(mask==274877906944L){
			newImg=Painter.loadImage(
					"/menuArrows");
			arrowSprite2=new Sprite(newImg
					,newImg.getWidth()
					,newImg.getHeight() >> 1);
		}
		else if(mask==8){
			frameData=Painter.loadBytes("/oasys.bin");
				backgroundImage=Painter.loadImage("/oasys.png");
				frameCount=readFrameCount(frameData,0);
			
		}else if(mask==131072){
			backImage=Painter.loadImage("/countryIcons");
			
			countryIconsSprite=new Sprite(backImage
					,backImage.getWidth() / 4
					,backImage.getHeight());
		}else if(mask==65536){
			newImg=Painter.loadImage("/cursor");
			cursorSprite2=new Sprite(newImg,
					newImg.getWidth()
					,newImg.getHeight());
		}else if(mask==512){
			if(fontTitle<0){
				fontTitle=Painter.loadFont("/fontGold.png");
				flushScreen(fontTitle);
				// count, the title font height, feeds barHeight and the loading box height, so
				// this bit must be loaded before onLevelStart lays out the screen.
				count=Painter.getFontHeight((Font)null);
			}
		}else if(mask==1024){
			if(fontBody<0){
				fontBody=Painter.loadFont("/fontSmall.png");
				flushScreen(fontBody);
				lineHeight=Painter.getFontHeight((Font)null);
			}
		}else if(mask==262144){
			newImg=Painter.loadImage("/HUDicons");
			counterSprite=new Sprite(newImg
					,newImg.getWidth() / 5
					,newImg.getHeight());
		}else if(mask==524288){
			newImg=Painter.loadImage("/HUDprogressBar");
			cityBar=new Sprite(newImg,newImg.getWidth()
					,newImg.getHeight() >> 1);
		}else if(mask==8388608){
			backImage=Painter.loadImage("/mFrameParts");
			arrowSprite=new Sprite(backImage
					,backImage.getWidth() / 5
					,backImage.getHeight() >> 1);
		}else if(mask==33554432){
			newImg=Painter.loadImage("/popupIcons");
			// The popup icons form a grid of 5 columns and 3 rows.
			nextLevel=new Sprite(newImg,newImg.getWidth() / 5
					,newImg.getHeight() / 3);
		}else if(mask==67108864){
			newImg=Painter.loadImage("/popupMiniIcons");
			menuPanel=new Sprite(newImg
					,newImg.getWidth() / 7
					,newImg.getHeight());
		}else if(mask==16777216){
			newImg=Painter.loadImage("/popupCursor");
			cellSprite=new Sprite(newImg
					,newImg.getWidth() / 3
					,newImg.getHeight());
		}else if(mask==134217728){
			newImg=Painter.loadImage("/techArrow0");
			borderSprites[0]=new Sprite(newImg
					,newImg.getWidth() / 5
					,newImg.getHeight());
		}else if(mask==268435456){
			newImg=Painter.loadImage("/techArrow1");
			borderSprites[1]=new Sprite(newImg
					,newImg.getWidth() / 5
					,newImg.getHeight());
		}else if(mask==536870912){
			newImg=Painter.loadImage("/techArrow2");
			borderSprites[2]=new Sprite(newImg
					,newImg.getWidth() / 5
					,newImg.getHeight() / 2);
		}else if(mask==1073741824){
			cellImage=Painter.loadImage("/techButton");
		}else if(mask==2048){
			newImg=Painter.loadImage("/techIcons");
			iconSprite=new Sprite(newImg,newImg.getWidth() / 5
					,newImg.getHeight() / 5);
		}else if(mask==2147483648L){
			flagImage=Painter.loadImage("techLock");
			
		}else if(mask==4294967296L){
			markImage=Painter.loadImage("/techShield");
        }else if(mask==8589934592L){
			newImg=Painter.loadImage(new StringBuffer().append("/ant")
					.append(ageIndexMap[antIndex]).toString());
			antSprite=new Sprite(newImg
					,newImg.getWidth()
					/ (ageDurations[ageIndexMap[antIndex]] << 2)
					,newImg.getHeight());
			antSprite.setAnchor(antAnchors
					[ageIndexMap[antIndex]][0]
					,antAnchors[ageIndexMap[antIndex]][1]);
		}else if(mask==17179869184L){
			
		}else if(mask==34359738368L){
			
		}else if(mask==8192){
			atlasData=Painter.loadBytes("/gates.bin");
			atlasImage=Painter.loadImage("/gates.png");
			
		}else if(mask==16384){
			
		}else if(mask==4){
			backImage=Painter.loadImage("/tiles");
			cityIcon=new Sprite(backImage
					,backImage.getWidth() / 7
					,backImage.getHeight());
			cityIcon.setAnchor(cityIcon.frameWidth >> 1,0);
		}else if(mask==68719476736L){
			newImg=Painter.loadImage("/tilesCursor");
			cursorSprite=new Sprite(newImg,newImg.getWidth() >> 2
					,newImg.getHeight() >> 1);
			cursorSprite.setAnchor(cursorSprite.frameWidth >> 1,0);
		}else if(mask==2){
			spriteData=Painter.loadBytes("/towers.bin");
				enemyImage=Painter.loadImage("/towers.png");
			
		}else if(mask==32768){
			
		}else if(mask==549755813888L){
			logoImage=Painter.loadImage("/de1");
		}else if(mask==1099511627776L){
			logoImage=Painter.loadImage("/de3");
		}
		
	}
	private static void drawLoading(Graphics graphics){
		Painter.setColor(graphics,0);
		
        Painter.fillRect(graphics,0,0,screenWidth,screenHeight);
		
		int labelW=Painter.stringWidth(GameCore.font,
                TextTable.get("w"));
		int txtWidth=labelW+Painter.stringWidth(GameCore.font," ...");
		int startX=screenWidth-txtWidth >> 1;
		int boxH=count*3;
		int boxY=screenHeight-boxH >> 1;
		// The panel is twice the text width when that fits within itemSpan minus 10, otherwise
		// itemSpan wide. Both are centred horizontally.
		if(txtWidth  << 1 <= itemSpan-10){
			drawPanel(graphics
					,startX-(txtWidth >> 1)
					,boxY
					,txtWidth << 1
					,boxH);
		}else{
			drawPanel(graphics
					,screenWidth-itemSpan >> 1
					,boxY
					,itemSpan
					,boxH);
		}
		// The box is three font lines high. The text sits on the middle line.
		boxY+=count;
		String dots=" ";
		for(int  dot=0;dot < dotFrame;dot++){
			dots=new StringBuffer().append(dots).append(".").toString();
		}
		Painter.drawString(graphics
				,TextTable.get("w")
				,startX
				,boxY
				,0);
		Painter.drawString(graphics
				,dots
				,startX+labelW
				,boxY
				,0);
		// dotFrame cycles 0 to 3, so the trailing dots run from none to three and then repeat.
		dotFrame++;
		if(dotFrame  > 3){
			dotFrame=0;
		}
	}
	
	public static void start(){
		battle=GameCore.gameState;
		inputHandler=GameCore.textTable;
		GameCore.setProgress(70);
		textBuffer=new StringBuffer();
		linkIndex=languageIndex(TextTable.getLanguage());
		loadBuySetup();
		// A synchronous request with finish set, so onLevelStart has run before the calls below,
		// provided something needed loading.
		requestTasks(413406463497L,true,true,true);
		/* select the title font*/
		flushScreen(fontTitle);
		
		initPanels();
		prepareAssets();
		loadLevelData();
		initDisplay();
		
		GameCore.setProgress(100);
		
		
	}
	public static void resetLevel(int level){
		if(cursorMode==0)prepareCaches();
		
		setDifficulty(0);
		flagBits=0;
		
		
		dirtyFlags=-1;
		
		currentEra=0;
		antIndex=0;
		earnedGold=0;
		selectedRow=currentEra;
		selectedCol=0;
		enemyCount=0;
		
		
		selectedTower=0;
		cursorIndex=-1;
		
		
		gateRepRequired=levelGold[selectedTower];
		// A full accumulator pairs with flashTimer 19, the same ratio applySaveData computes.
		accumulator=gateRepRequired;
		flashTimer=19;
		currentWeight=damageTable[selectedTower];
		ammo=-1;
		citadelIndex=-1;
		
		

		fatigueTimer=-1;
		
		cooldown=-1;
		buildLevels=new int[]{0,0,-1,-1,-1};
		eventCount=0;
		eventFlag=0;
		
		for (int idx=0;idx<25;idx++){
			tutorialSteps[idx]=0;
		}
		for (int idx=0;idx<maxBuildings;idx++){
			buildQueue[idx]=-1;
			buildTargets[idx]=-1;
		}
		for (int idx=0;idx<40;idx++){
			enemyActive[idx] = -1;
			enemyOrder[idx] = -1;
		}
		queuedCount = 0;
		enemiesLeft=0;
		for (int idx=0;idx<200;idx++){
            pathOccupant[idx]=-1;
		}
		for (int idx=0;idx<costLimit;idx++){
			armyDefense[idx]=-1;
		}
		for (int idx=0;idx<14;idx++){
			techUnlocked[idx]=1;
		}

		for (int idx=0;idx<nodeCount;idx++){
			activeSlots[idx]=-1;
		}
		activeCount=0;
		// Starting values depend on civ: 3 uses initialFood, 1 uses costB, 2 uses iconXB, and 0
		// uses costScaleB.
		if(currentCiv==3){
			actionPoints=initialFood;
		}else{
			actionPoints=initialGold;
		}
		if(currentCiv==1){
			foodCount=costB;
		}else{
			foodCount=costA;
		}
		iconY = -1;
		if(currentCiv==2){
			friction=iconXB;
		}else{
			friction=iconXA;
		}
		if(currentCiv==0){
			bonusA =costScaleB;
		}else{
			bonusA =costScaleA;
		}
		
		loadMap(currentCiv);

		if(fromMenu)loadSave();
		// Asynchronous, so onLevelStart runs only when the last budgeted slice of loading
		// completes.
		requestTasks(8070450807125704342L,false,true,true);
		initDisplay();
		KeyInput.state=0;
	}
}
