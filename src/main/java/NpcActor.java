/**
 * Runs one map character built from script lines. The constructor reads key/value lines, picks a
 * starting row of the attrib table and may replace that start with a saved position from
 * SceneLoader.scriptVarPositions. tick steers scripted walks and timed waits, then calls update.
 * update commits pending state, facing and speed only once the pixel position has reached the home
 * cell, reserves the next cell through tryStep, moves by stepPixels and advances frames from
 * SpriteData.frameData. draw queues one of three drawing paths, chosen by which SpriteData tables
 * exist. walkTo, waitFor and queueAction finish through fireCallback, so setCallback must be
 * called before them.
 */
public class NpcActor {
    // 游戏屏幕引用
    GameScreen game;
    
    /**
     * NPC行为常量定义
     */
    // 动作状态
    public static final byte STATE_NONE = 0;
    /**
     * Idle and walk are negative so they never collide with the ANIM_PHASE and WALK_PHASE numbers,
     * which are used directly as indexes into SpriteData.frameData; update handles these two in
     * their own cases and sends only the other states to the default branch.
     */
    public static final byte STATE_IDLE = -1;          // 待机
    public static final byte STATE_WALK = -2;          // 行走
    /**
     * handleKey matches the literals -1, -2 and -3 for up, down and left beside this constant,
     * with the digits '2', '8', '4' and '6' as alternates.
     */
    public static final byte KEY_RIGHT = -4;            // 向右按键
    /**
     * These index SpriteData.frameData[spriteType]. Idle uses 0, 1 and 2 by facing, the
     * constructor sets 7, draw adds extra effects for 8 and 9, and update holds 10 on its last
     * frame instead of looping.
     */
    public static final byte ANIM_PHASE_0 = 0;
    public static final byte ANIM_PHASE_1 = 1;
    public static final byte ANIM_PHASE_2 = 2;
    public static final byte ANIM_PHASE_3 = 3;
    public static final byte ANIM_PHASE_4 = 4;
    public static final byte ANIM_PHASE_5 = 5;
    public static final byte ANIM_PHASE_6 = 6;
    public static final byte ANIM_PHASE_7 = 7;
    public static final byte ANIM_PHASE_8 = 8;
    public static final byte ANIM_PHASE_9 = 9;
    public static final byte ANIM_PHASE_10 = 10;
    public static final byte ANIM_PHASE_11 = 11;
    public static final byte ANIM_PHASE_12 = 12;
    public static final byte ANIM_PHASE_13 = 13;
    
    // 行走子状态
    public static final byte WALK_PHASE_0 = 0;
    public static final byte WALK_PHASE_1 = 1;
    public static final byte WALK_PHASE_2 = 2;
    public static final byte WALK_PHASE_3 = 3;
    public static final byte WALK_PHASE_4 = 4;
    public static final byte WALK_PHASE_5 = 5;
    public static final byte WALK_PHASE_6 = 6;
    
    // 方向常量（四方向）
    public static final byte DIR_UP = 0;               // 向上
    public static final byte DIR_RIGHT = 1;            // 向右
    public static final byte DIR_DOWN = 2;             // 向下
    public static final byte DIR_LEFT = 3;             // 向左
    /**
     * The order matches the DIR_ values, so parseDirection can return the matching array index
     * directly.
     */
    public static final String[] DIRECTION_NAMES = { "up", "right", "down", "left" };
    
    // NPC属性
    int npcType;                       // NPC类型标识
    String name;                       // NPC名称
    boolean isMotion = false;          // 是否自动随机移动
    /**
     * When not -1, this selects a row of SceneLoader.scriptVarPositions, which has 10 rows.
     */
    int scriptVar = -1;                // 事件变量索引
    int spriteType;                    // 精灵类型索引
    /**
     * Selects the attribTable row that supplies the sprite id, the start position and the facing.
     */
    int defaultPos;                    // 默认属性行索引
    
    /**
     * 解析方向字符串
     * @param s 方向字符串（"up","right","down","left"或数字）
     * @return 方向常量值
     */
    public static int parseDirection(String s) {
        // Matching is exact and case-sensitive: "down" gives 2, while any other text, such as "3",
        // falls through to EventScript.parseInt.
        for (int i = 0; i < DIRECTION_NAMES.length; i++) {
            if (s.equals(DIRECTION_NAMES[i])) {
                return i;
            }
        }
        return EventScript.parseInt(s);
    }
    
    /**
     * NPC构造函数
     * @param game 游戏引用
     * @param strTab NPC脚本字符串数组
     */
    public NpcActor(GameScreen game, String[] strTab) {
        // Each line is split on spaces into a key and a value, and only the first token after the
        // key is used. Unknown keys are ignored and a repeated key overwrites the earlier one. An
        // attrib line is required, because attribTable is read right after the loop.
        this.game = game;
        
        // 解析NPC脚本数据
        for (int i = 0; i < strTab.length; i++) {
            String[] parts = EventScript.splitTrimmed(strTab[i], " ");
            
            if (parts[0].equals("npc")) {
                npcType = EventScript.parseInt(parts[1]);
            } else if (parts[0].equals("name")) {
                name = parts[1];
            } else if (parts[0].equals("isMotion")) {
                isMotion = parts[1].equals("true");
            } else if (parts[0].equals("scriptVar")) {
                // 解析事件变量
                if (parts[1].equals("null")) {
                    scriptVar = -1;
                } else {
                    // The value is an array reference; element 1 of splitArrayRef is taken as the
                    // row number.
                    parts[1] = EventScript.splitArrayRef(parts[1])[1];
                    scriptVar = EventScript.parseInt(parts[1]);
                }
            } else if (parts[0].equals("attrib")) {
                // 解析属性数据
                String[] rows = EventScript.split(parts[1], "^");
                // Rows are separated by '^' and fields by ','; every row needs at least six
                // fields, or the indexing below fails.
                int rowCount = rows.length;
                attribTable = new int[rowCount][6];
                
                for (int j = 0; j < rowCount; j++) {
                    String[] values = EventScript.split(rows[j], ",");
                    attribTable[j][0] = EventScript.parseInt(values[0]);  // 类型
                    attribTable[j][1] = EventScript.parseInt(values[1]);  // x坐标
                    attribTable[j][2] = EventScript.parseInt(values[2]);  // y坐标
                    attribTable[j][3] = EventScript.parseInt(values[3]);
                    attribTable[j][4] = EventScript.parseInt(values[4]);
                    attribTable[j][5] = EventScript.parseInt(values[5]);  // 朝向
                    // The stored y is shifted by column 4 and 16. Example: y 100 with column 4 at
                    // 32 becomes 100 - 32 + 16 = 84.
                    attribTable[j][2] = attribTable[j][2] - attribTable[j][4] + 16;
                }
            } else if (parts[0].equals("defaultPos")) {
                defaultPos = EventScript.parseInt(parts[1]);
            } else if (parts[0].equals("visible")) {
                visible = EventScript.evaluateCondition(parts[1]);
            } else if (parts[0].equals("isPass")) {
                isPass = EventScript.evaluateCondition(parts[1]);
            }
        }
        
        // 根据NPC类型获取精灵类型
        byte npcSpriteId = (byte) attribTable[defaultPos][0];
        spriteType = game.indexOfByte(npcSpriteId, SpriteData.spriteIds);
        // On failure the constructor returns early, so position, state, image and speed fields
        // keep their Java defaults.
        if (spriteType == -1) {
            System.out.println("not find the Sprtie`s type!!   :: " + npcSpriteId);
            return;
        }
        
        // 复制数据
        posX = attribTable[defaultPos][1];
        posY = attribTable[defaultPos][2];
        // Both movement facings start equal, so the first commit in update keeps the same
        // direction.
        moveFacing = pendingFacing = attribTable[defaultPos][5];
        
        // 初始状态：待机
        currentState = STATE_IDLE;
        nextState = currentState;
        animFrame = ANIM_PHASE_0;
        
        // 加载精灵图像
        imageIndex = game.findSpriteIndex("s" + npcSpriteId);
        if (imageIndex == -1) {
            System.out.println("not find the Sprite`s imageIndex!!");
        }
        
        // 设置默认动画属性
        loopLength = 4;
        animCounter = 0;
        
        // 根据事件变量更新位置
        if (scriptVar != -1 && (SceneLoader.scriptVarPositions[scriptVar][0] != 0
                || SceneLoader.scriptVarPositions[scriptVar][1] != 0)) {
            posX = SceneLoader.scriptVarPositions[scriptVar][0];
            posY = SceneLoader.scriptVarPositions[scriptVar][1];
            moveFacing = pendingFacing = SceneLoader.scriptVarPositions[scriptVar][2];
        }
        
        // 精灵35且可穿过时使用状态7
        if (npcSpriteId == 35 && isPass) {
            setState(ANIM_PHASE_7);
        }
        
        // 初始化移动参数
        speedDivisor = 4;
        baseSpeedDivisor = 4;
        frameCounter = 0;
        frameDelay = DEFAULT_FRAME_DELAY;
        nextFacing = currentFacing = moveFacing;
        
        // 初始化原点坐标
        updateHomePosition();
    }
    
    // 动画属性
    int frameDelay;                    // 每个动画帧持续的更新次数
    int frameCounter;                  // 帧延迟计数器
    int speedDivisor;                  // 速度除数（格宽除以它得到步长）
    /**
     * update copies this into speedDivisor only at home, so a speed change takes effect at the
     * next cell boundary.
     */
    int baseSpeedDivisor;
    int stepPixels;                // 当前每帧移动的步长
    int currentFacing;                 // 当前朝向
    int nextFacing;                    // 下一朝向
    
    // 状态标志
    boolean canMove;                   // 向当前方向移动前的碰撞检测结果
    boolean isScriptMoving;            // 正在移动到目标位置
    
    // 计时器
    int waitFrames;                    // 等待帧数
    boolean pendingCallback;           // 动画结束时调用回调
    
    // 位置属性
    int posX;                          // X坐标
    int posY;                          // Y坐标
    int moveFacing;                 // 移动朝向
    int pendingFacing;                 // 待提交的移动朝向
    int drawX;                      // 绘制X坐标
    int drawY;                      // 绘制Y坐标
    
    // 当前位置（绑定到地图）
    int homeX;                         // 基准X坐标
    int homeY;                         // 基准Y坐标
    
    int moveAttempts;
    
    // 移动状态
    int targetX;                       // 目标X坐标
    int targetY;                       // 目标Y坐标
    
    // 瓦片尺寸
    short tileWidth = 16;              // 瓦片宽度
    short tileHeight = 16;             // 瓦片高度
    int dx = 0;                        // X方向增量
    int dy = 0;                        // Y方向增量
    
    /**
     * A level selects a divisor. For example, with a 16-pixel tile, level 1 gives divisor 8, so 2
     * pixels per move and 8 moves per tile; level 4 moves a whole tile at once.
     */
    static byte[] SPEED_TABLE = { 16, 8, 4, 2, 1 };  // 速度表
    
    // 状态
    byte currentState;                 // 当前状态
    byte nextState;                    // 下一状态
    
    // 帧相关
    byte frame;                        // 帧索引
    int animFrame;                  // 当前帧
    int[][] attribTable;           // 属性数据
    int[] cellOffsets;
    int[] cellSizes;
    
    // 移动动画
    byte loopLength;                // 循环长度
    byte animCounter;                  // 当前帧剩余持续计数
    byte flipFlag;                   // 水平翻转
    byte attribOffsetX;                   // X偏移
    byte attribOffsetY;                  // Y偏移
    
    // NPC控制
    boolean isPass;                    // 是否可穿过
    
    // 渲染属性
    short imageIndex;                 // 图像索引
    boolean visible = true;                 // 可见性

    // 渲染时间差
    byte pauseLength = 3; // 停顿次数初始值
    /**
     * With a delay of 1, update advances walk animation and movement on every call.
     */
    static final int DEFAULT_FRAME_DELAY = 1;

    
    // 移动状态
    boolean interruptPending;          // 行走中断请求
    boolean isTimedWait;               // 正在等待指定时间
    // 移动状态
    boolean atHome;            // 当前是否位于基准点
    /**
     * Must be set when fireCallback runs. fireCallback clears it, so each setCallback serves one
     * completion.
     */
    EventScript onFinish; // 回调所属的脚本
    String callbackName; // 回调标签
    // 移动状态
    byte pauseCounter;                // 移动状态-暂停时间
    
    /**
     * 更新原点坐标为当前位置
     */
    public void updateHomePosition() {
        homeX = posX;
        // homeY is kept one less than posY. The atHome test and getHomeY add the 1 back; for
        // example, posY 64 gives homeY 63.
        homeY = posY - 1;
    }
    
    /**
     * 获取指定动作和帧的属性值
     * @param state 动作状态
     * @param attrib 属性索引
     * @return 属性值
     */
    private byte getFrameAttrib(byte state, byte attrib) {
        // Attribute layout per frame: 0 frame, 1 flip, 2 duration, 3 x offset, 4 x offset when
        // flipped, 5 y offset. A state without a table falls back to frame 0 of state 0, and a
        // sprite without data yields 0 for every attribute.
        if (SpriteData.frameData[spriteType] == null) return 0;
        if (SpriteData.frameData[spriteType][state] == null) {
            return SpriteData.frameData[spriteType][STATE_NONE][0][attrib];
        }
        return SpriteData.frameData[spriteType][state][animFrame][attrib];
    }

    /** The frame count of a state, or of state 0 for a state without its own table. */
    private int getFrameCount(byte state) {
        if (SpriteData.frameData[spriteType] == null) return 0;
        if (SpriteData.frameData[spriteType][state] == null) return SpriteData.frameData[spriteType][STATE_NONE].length;
        return SpriteData.frameData[spriteType][state].length;
    }
    
    /**
     * 加载帧属性（帧索引、水平翻转、X偏移、Y偏移、帧持续时间）
     * @param state 动作状态
     * @param flip 是否需要水平翻转处理
     */
    private void loadFrameAttribs(byte state, boolean flip) {
        frame = getFrameAttrib(state, (byte) 0);
        // When flip is true, XOR with 1 inverts the stored flip, so facing right reuses the
        // left-facing frames mirrored.
        flipFlag = flip ? (byte)(getFrameAttrib(state, (byte) 1) ^ 1) : getFrameAttrib(state, (byte) 1);
        attribOffsetX = (byte)(getFrameAttrib(state, (byte)(flip ? 4 : 3)) * -1);
        attribOffsetY = (byte)(getFrameAttrib(state, (byte) 5) * -1);
        // The duration is loaded only after the previous one has run out, so a frame with duration
        // 3 lasts three decrements of animCounter.
        if (animCounter <= 0) {
            animCounter = getFrameAttrib(state, (byte) 2);
        }
    }
    
    /**
     * 更新NPC状态和动画
     * 处理状态转换、帧切换和位置更新
     */
    public void update() {
        // 重置绘制坐标
        moveAttempts = drawX = 0;
        drawY = 0;
        
        // 检查是否在基准点
        atHome = posX == homeX && posY == (homeY + 1);
        
        // Commits happen only at a cell boundary, so setState, setFacing and setSpeedLevel calls
        // made mid-step wait until the step completes, which keeps movement aligned to cells.
        if (atHome) {
            // 处理等待行走状态
            if (currentState == STATE_WALK && interruptPending && !(isScriptMoving || isTimedWait)) {
                setState(STATE_IDLE);
                interruptPending = false;
                animFrame = 0;
            }
            // 提交状态
            currentState = nextState;
            // moveFacing drives the movement direction and currentFacing drives the animation;
            // both are committed together.
            moveFacing = pendingFacing;
            currentFacing = nextFacing;
            speedDivisor = baseSpeedDivisor;
        }
        
        // Integer division: a tile width of 16 with divisor 8 gives 2, with divisor 16 gives 1.
        stepPixels = MapScreen.tileWidth / speedDivisor;
        
        // 根据当前状态更新动画
        switch (currentState) {
        case STATE_WALK: // 行走状态
            // 加载行走帧属性
            switch (currentFacing) {
            case DIR_LEFT: // 向左
                loadFrameAttribs(WALK_PHASE_5, false);
                break;
            case DIR_RIGHT: // 向右
                loadFrameAttribs(WALK_PHASE_5, true);
                break;
            case DIR_DOWN: /* 向下 */
                loadFrameAttribs(WALK_PHASE_3, false);
                break;
            case DIR_UP: /* 向上 */
                loadFrameAttribs(WALK_PHASE_4, false);
                break;
            }
            
            // 计算移动方向
            dx = moveFacing == DIR_RIGHT ? 1 : (moveFacing == DIR_LEFT ? -1 : 0);
            // Movement follows moveFacing, not currentFacing; up and down change y only.
            dy = moveFacing == DIR_DOWN ? 1 : (moveFacing == DIR_UP ? -1 : 0);
            
            // 处理地图块移动
            if (atHome) {
                // Both offsets are scaled by tileWidth, so home coordinates are in pixels. The
                // next cell is reserved ahead of the pixel position. If tryStep refuses, canMove
                // stays false and the actor animates in place, retrying on each later update
                // because it is still at home.
                tryStep(dx * MapScreen.tileWidth, dy * MapScreen.tileWidth);
                
                // 等待计数递减
                if (waitFrames > 0) {
                    waitFrames--;
                }
            }
            
            // 按步长移动像素位置
            if (canMove && frameCounter == 0) {
                posX += dx * stepPixels;
                posY += dy * stepPixels;
            }
            
            // 处理动画帧
            if (++frameCounter >= frameDelay) {
                frameCounter = 0;
                animCounter--;
                
                if (animCounter <= 0) {
                    animFrame++;
                }
                
                // The walk cycle wraps at loopLength (4), not at the length of the walk table.
                if (animFrame == loopLength) {
                    animFrame = 0;
                    animCounter = 0;
                }
            }
            break;
        
        case STATE_IDLE: // 待机状态
            // 加载待机帧属性
            switch (currentFacing) {
            case DIR_LEFT: loadFrameAttribs(ANIM_PHASE_2, false); break;
            case DIR_RIGHT: loadFrameAttribs(ANIM_PHASE_2, true); break;
            case DIR_DOWN: loadFrameAttribs(ANIM_PHASE_0, false); break;
            case DIR_UP: loadFrameAttribs(ANIM_PHASE_1, false); break;
            }
            
            // Clearing here keeps an old interrupt request from ending a walk that starts later.
            interruptPending = false;
            animCounter--;
            
            if (animCounter <= 0) {
                animFrame++;
            }
            
            // Idle wraps at the frame count of state 0 for every facing, including the up and side
            // phases.
            if (animFrame == getFrameCount(STATE_NONE)) {
                animFrame = 0;
                animCounter = 0;
            }
            break;
        
        default:
            // 处理其他状态动画
            loadFrameAttribs(currentState, false);
            
            // Here animFrame advances on every update, whatever the loaded duration. When
            // queueAction set pendingCallback, the script callback fires once, on the update that
            // passes the last frame.
            if (++animFrame >= getFrameCount(currentState)) {
                switch (currentState) {
                case ANIM_PHASE_10: // 停在最后一帧
                    animFrame = getFrameCount(currentState) - 1;
                    break;
                default:
                    animFrame = 0;
                    break;
                }
                
                if (pendingCallback) {
                    fireCallback();
                    pendingCallback = false;
                }
            }
            break;
        }
        
        // 计算绘制坐标
        drawX += posX;
        drawY += posY;
        
        // 处理自动移动
        updateMotion();
    }

    /**
     * 检查基准点偏移后的位置是否可通行
     * @param dx X偏移
     * @param dy Y偏移
     * @return 该位置是否可通行
     */
    public boolean canMoveTo(int dx, int dy) {
        // Passable means map.isWalkable returns true and no actor occupies the cell; unlike
        // tryStep, events and obstacles are not checked.
        return game.viewport.isWalkable(homeX + dx, homeY + dy) && game.findNpcAt(homeX + dx, homeY + dy) == -1;
    }
    
    /**
     * 基于计时器的事件处理行为
     */
    public void tick() {
        // tick decides state changes first and then calls update, so a stop chosen here is
        // committed in the same call when the actor is at home.
        if (isTimedWait) {
            // 处理定时等待
            if (waitFrames == 0 && posX == homeX && posY == homeY + 1) {
                // 等待结束，停止动画
                setState(STATE_IDLE);
                isTimedWait = false;
                // waitFor with turnBack reverses only moveFacing, so the actor walks backward
                // while still facing ahead; copying currentFacing back makes movement and facing
                // agree again.
                pendingFacing = currentFacing;
                fireCallback();
            }
        } else if (isScriptMoving) {
            // 处理脚本移动
            if (posX < targetX) {
                setFacing(DIR_RIGHT);
            } else if (posX > targetX) {
                setFacing(DIR_LEFT);
            } else if (posY < targetY) {
                setFacing(DIR_DOWN);
            } else if (posY > targetY) {
                setFacing(DIR_UP);
            } else {
                // 到达目标，停止移动
                setState(STATE_IDLE);
                isScriptMoving = false;
                fireCallback();
            }
        }
        
        update();
    }
    
    /**
     * 判断是否绘制阴影
     * @return 是否绘制阴影
     */
    boolean hasShadow() {
        // Types 33 through 42 draw no shadow; every other type does.
        switch (spriteType) {
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
            return false;
        }
        return true;
    }
    
    /**
     * 绘制NPC
     */
    public void draw() {
        if (!visible || imageIndex == -1) {
            return;
        }
        
        // 绘制阴影
        if (hasShadow()) {
            // The shadow is queued before the sprite.
            game.drawCircleEffect(posX + 0 + 8, posY - 4 - 4,
                    tileWidth, 8, 0, 30);
        }

        // The path depends on SpriteData: with no regions the whole image is drawn, with regions
        // but no spriteFrames one region is picked by frame, and with both the palette drawer is
        // used. The last argument is posY + 30, except type 40's fixed 2000.
        if (SpriteData.frameRegions[spriteType] == null) {
            // 使用单独图像绘制
            // 特殊处理
            if (spriteType == 33) {
                // Type 33 queues an extra effect only on every third value of
                // MainCanvas.frameCounter.
                if (MainCanvas.frameCounter % 3 == 0) {
                    EffectQueue.queueEffect(posX + 8, posY - 8, 34, 0, posY + 29);
                }
            }
            if (spriteType == 6) {
                Painter.queueImage(imageIndex, posX + 0 + attribOffsetX,
                    posY - 4 + attribOffsetY,
                    36, (byte) 0,
                    posY + 30);
            } else if (spriteType == 41) {
                Painter.queueImage(imageIndex, posX - 16,
                    posY + 1,
                36, (byte) 0,
                posY + 30);
            } else if (spriteType == 40) {
                Painter.queueImage(imageIndex, posX ,
                    posY ,
                36, (byte) 0,
                2000);
            } else {
                // The image is centred in the tile width. For example, a 24-pixel-wide image gets
                // (16 - 24) / 2 = -4.
                Painter.queueImage(imageIndex, posX + (tileWidth - Painter.getImage(imageIndex).getWidth()) / 2 + 0,
                    posY - 4,
                36, (byte) 0,
                posY + 30);
            }

        } else if (SpriteData.spriteFrames[spriteType] == null) {
            // 使用图像区域绘制
            Painter.queueImageRect(imageIndex, posX + 0 + attribOffsetX + 8,
                    posY - 4 + attribOffsetY - 4,
                    SpriteData.frameRegions[spriteType][frame],
                    36,
                    flipFlag == 0 ? (byte) 0 : (byte) 1,
                    posY + 30);
        } else {
            // 使用多帧精灵绘制

            if (currentState == ANIM_PHASE_8) {
                // State 8 adds a shadow and halo before the sprite, and state 9 updates sparks.
                game.drawNpcShadow(this);
                game.drawNpcHalo(this);
            } else if (currentState == ANIM_PHASE_9) {
                game.updateSparks(this);
            } else if (currentState == ANIM_PHASE_8) {
                game.drawNpcHalo(this);
            }

            Painter.drawSpritePalette(imageIndex, SpriteData.spriteFrames[spriteType],
                SpriteData.frameRegions[spriteType], posX + 0 + attribOffsetX + 8,
                posY - 4 + attribOffsetY - 4, frame, flipFlag != 0,
                posY + 30);
        }
    }
    
    /**
     * 设置NPC移动速度
     * @param i 速度等级（0-4，0为最慢）
     */
    public void setSpeedLevel(int i) {
        // Out-of-range levels leave the speed unchanged. The new divisor reaches speedDivisor only
        // when update next finds the actor at home.
        if (i >= SPEED_TABLE.length) {
            return;
        }
        baseSpeedDivisor = SPEED_TABLE[i];
    }
    
    /**
     * The same delay also gates how often walking moves the position. Level 0 waits 5 updates per
     * step, and level 4 waits 1.
     */
    static byte[] FRAME_DELAY_TABLE = { 5, 4, 3, 2, 1 };
    
    /**
     * 设置动画帧延迟
     * @param i 延迟等级（0-4，0为最慢）
     */
    public void setFrameDelay(int i) {
        if (i >= FRAME_DELAY_TABLE.length) {
            return;
        }
        frameDelay = FRAME_DELAY_TABLE[i];
    }
    
    /**
     * 随机游走（包括站立和移动）
     */
    void randomWalk() {
        byte[] dirs = { DIR_UP, DIR_DOWN, DIR_LEFT, DIR_RIGHT };
        // Idle appears three times and walk twice, so idle is favoured when indices are drawn
        // evenly.
        byte[] states = { STATE_IDLE, STATE_IDLE, STATE_IDLE, STATE_WALK, STATE_WALK };
        setFacing(dirs[game.randomUpTo(dirs.length - 1)]);
        setState(states[game.randomUpTo(states.length - 1)]);
    }
    
    /**
     * 更新自动移动状态
     * pauseCounter 记录切换状态前还需经过的动画循环次数，
     * 仅在isMotion为true时使用。
     */
    void updateMotion() {
        if (!isMotion) {
            return;
        }
        
        // Every update resets the speed to level 1, so a wandering actor ignores other
        // setSpeedLevel calls.
        setSpeedLevel(1);
        // Acts only on updates where animFrame is 0. A walk keeps going while pauseCounter remains
        // and then turns to idle with pauseLength reloaded. Idle counts down and then picks a
        // random facing and state.
        if (animFrame == 0) {
            switch (currentState) {
            case STATE_WALK: // 行走
                if (pauseCounter > 0) {
                    pauseCounter--;
                    setState(STATE_WALK);
                } else {
                    setState(STATE_IDLE);
                    pauseCounter = pauseLength;
                }
                break;
            case STATE_IDLE: // 待机
                if (pauseCounter > 0) {
                    pauseCounter--;
                } else {
                    randomWalk();
                    // 转为行走时只保持一个循环
                    pauseCounter = nextState == STATE_WALK ? (byte) 1 : pauseLength;
                }
                break;
            }
        }
    }
    
    /**
     * 处理按键事件
     * @param key 按键值
     */
    public void handleKey(int key) {
        // Keys are ignored while a scripted walk, a queued action or a timed wait owns the actor,
        // and while SceneLoader.scriptEnabled is false.
        if (isScriptMoving || pendingCallback || isTimedWait) {
            return;
        }
        
        if (!SceneLoader.scriptEnabled) return;
        
        // setState and setFacing only record pending values; they take effect at the next cell
        // boundary. Any other key does nothing.
        switch (key) {
        case -1:
        case '2':
            setState(STATE_WALK);
            setFacing(DIR_UP);
            resetIdle();
            break;
        case -2:
        case '8':
            setState(STATE_WALK);
            setFacing(DIR_DOWN);
            resetIdle();
            break;
        case -3:
        case '4':
            setState(STATE_WALK);
            setFacing(DIR_LEFT);
            resetIdle();
            break;
        case KEY_RIGHT:
        case '6':
            setState(STATE_WALK);
            setFacing(DIR_RIGHT);
            resetIdle();
            break;
        }
    }
    
    /**
     * 重置待机动画
     */
    public void resetIdle() {
        interruptPending = false;
        // Restarts the idle loop only when the actor is already idle.
        if (currentState == STATE_IDLE) {
            animFrame = 0;
        }
    }
    
    /**
     * 标记当前动画为被打断状态
     */
    public void markInterrupted() {
        if (!SceneLoader.scriptEnabled) return;
        interruptPending = true;
    }
    
    /**
     * 设置动画状态
     * @param state 状态常量
     */
    public void setState(int state) {
        // Only the next state is recorded, but the frame and counter reset at once, so the current
        // animation restarts at frame 0 even mid-step.
        nextState = (byte) state;
        animCounter = 0;
        animFrame = 0;
    }
    
    /**
     * 设置持久朝向
     * @param facing 朝向常量
     */
    public void setFacing(int facing) {
        // Both pending values are set, so movement and animation turn together at the next commit.
        pendingFacing = facing;
        nextFacing = facing;
    }
    
    /**
     * 自动移动到目标位置
     * @param x 目标X
     * @param y 目标Y
     */
    public void walkTo(int x, int y) {
        // Coordinates are in pixels, in the same space as posX and posY. tick fires the callback
        // on arrival.
        targetX = x;
        targetY = y;
        setState(STATE_WALK);
        isScriptMoving = true;
    }
    
    /**
     * 等待指定时间
     * @param turnBack 是否转向相反方向
     * @param time 等待时间（帧数）
     */
    public void waitFor(boolean turnBack, int time) {
        if (turnBack) {
            // Adding 2 modulo 4 gives the opposite direction: 0 becomes 2, 1 becomes 3, 2 becomes
            // 0 and 3 becomes 1.
            pendingFacing = (moveFacing + 2) % 4;
        }
        // The count drops only at cell boundaries (see update), not once per update while moving.
        waitFrames = time;
        setState(STATE_WALK);
        isTimedWait = true;
    }
    
    /**
     * 设置动作状态，动画播放完后触发回调
     * @param state 动作状态
     */
    public void queueAction(int state) {
        // While this is set, handleKey ignores input until the animation ends.
        pendingCallback = true;
        setState(state);
    }
    
    /**
     * 立即移动到指定位置
     * @param px 目标X
     * @param py 目标Y
     * @param facing 朝向
     */
    public void teleport(int px, int py, int facing) {
        // Every facing field and the home cell are set, so the actor is at home at once and the
        // next update commits nextState.
        visible = true;
        posX = px;
        posY = py;
        moveFacing = facing;
        nextFacing = facing;
        pendingFacing = facing;
        currentFacing = facing;
        updateHomePosition();
    }
    
    /**
     * 隐藏NPC
     */
    public void hide() {
        visible = false;
    }
    
    /**
     * 尝试移动到指定偏移位置
     * @param dx 视口X偏移
     * @param dy 视口Y偏移
     */
    public void tryStep(int dx, int dy) {
        MapScreen map = game.viewport;
        // The candidate cell is in home coordinates, one row above the pixel y.
        int newX = homeX + dx;
        int newY = homeY + dy;
        
        // Sprite type 40 skips every check. Otherwise the cell must pass map.isWalkable and have no
        // actor, no event and an obstacle value below 0.
        if ((spriteType == 40) ||
            ((map.isWalkable(newX, newY) && game.findNpcAt(newX, newY) == -1) &&
                (map.hitEvent(newX, newY) == -1 && map.interactAt(newX, newY) < 0))) {
            // 目标位置有效：更新基准位置
            homeX += dx;
            homeY += dy;
            canMove = true;
        } else {
            canMove = false;
        }
    }
    
    /**
     * 设置动画结束时的回调
     * @param host 宿主脚本
     * @param callback 回调标签
     */
    public void setCallback(EventScript host, String callback) {
        this.onFinish = host;
        this.callbackName = callback;
    }
    
    /**
     * 调用动画结束回调
     */
    public void fireCallback() {
        // Jumps the owning script to the label, then clears both fields so each setCallback serves
        // one completion.
        onFinish.jumpTo(callbackName);
        onFinish = null;
        callbackName = null;
    }
    
    // 获取地图坐标X
    public int getHomeX() {
        return homeX;
    }
    
    // 获取地图坐标Y
    public int getHomeY() {
        // Adding 1 back makes this equal to posY when the actor is at home.
        return homeY + 1;
    }
}
