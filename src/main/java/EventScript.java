/*
 * Runs one scripted scene event. The constructor reads the header lines (name, id, trigger
 * condition, key requirement) and turns the numbered body lines into a tree of Vectors; each entry
 * in the tree carries a line of text, a ready/go/end state and a path address. Each update either
 * tests the trigger against the current NPC's position and facing, or, once triggered, steps the
 * tree with runBlock. runBlock handles if/else, loop, sync and brace lines itself and passes other
 * lines to executeCommand. A command ends when jumpTo receives its address, which walks the tree
 * from the root through advanceTo and moves program counters and block states forward; move, step,
 * showAction and setCamera hand their address to another object and stay in the go state. When the
 * root ends, the tree is rewound so the event can fire again, unless a complete command has left a
 * nonzero value in SceneLoader.flags for its id.
 */
import java.util.Vector;

/** 场景脚本跃迁引擎。 */
public class EventScript {
    
    /*if 判断表达式 , 则执行块1, 否则执行块 2, if块2结束(简介)*/
    
    static final String IF_TOKEN = "if";
    static final String ELSE_TOKEN = "else";
    static final String END_IF_TOKEN = "endIf";
    static final String SYNC_TOKEN = "sync";
    static final String END_SYNC_TOKEN = "endSync";
    static final String LOOP_TOKEN = "loop";
    static final String END_LOOP_TOKEN = "endLoop";
    static final String READY_STATE = "ready";
    static final String GO_STATE = "go";
    static final String END_STATE = "end";
    /**
     * Used throughout as the plain numbers 0 and 1: as vector slot indices, loop starts and steps,
     * facing cases, and as booleans written FLAG_ON != 0 or FLAG_OFF != 0.
     */
    static final int FLAG_OFF = 0;
    static final int FLAG_ON = 1;
    /**
     * Root block from buildBlock. Slot 0 of every block Vector holds the mode as a decimal string
     * ("1" runs entries in order, "0" runs them side by side). Slot 1 holds its state and slot 2
     * the program counter as a decimal string, and entries start at slot 3. An entry is either a
     * nested block or a String[3] of line text, state and address.
     */
    private Vector commandTree = new Vector();
    
    /**
     * Second space-separated word of an "event" or "battle" header line, so a name cannot contain
     * spaces.
     */
    public String eventName;
    /**
     * Index into SceneLoader.flags for this event; a negative id skips every flag check. Without
     * an "id" header line it keeps the field default 0, so flags[0] is used.
     */
    public int eventId;
    /**
     * Static, so one value is shared by every script; set by the wait and screenShake commands.
     */
    static int waitFrames;

    /** 脚本指令关键词。 */
    String[] COMMAND_NAMES = {
    	"scene", /*0*/
    	"endScene",	/*1*/
    	
    	"npc", /*2*/
    	"endNpc", /*3*/
    	
    	"battle", /*4*/
    	"endBattle", /*5*/
    	
    	"event", /*6*/
    	"endEvent", /*7*/
    	
    	"showBattleText", /*8*/
    	"showText", /*9*/
    	"showChoice", /*10*/
    	
    	"buy", /*11*/
    	"sell", /*12*/
    	
    	"setCamera", /*13*/
    	"setScene", /*14*/
    	
    	"setBattle", /*15*/
    	"breakBattle", /*16*/
    	
    	"setTeam", /*17*/
    	"initEmy", /*18*/
    	"changeItem", /*19*/
    	"changeMoney", /*20*/
    	"changeExp", /*21*/
    	
    	"changeSkill", /*22 修改技能*/
    	"changeBomb", /*23*/
    	"changeHeader", /*24 修改头像*/
    	"addEff", /*25 加特效*/
    	
    	"timerOn", /*26*/
    	"timerOff", /*27*/
    	"random", /*28*/
    	"npcAppear", /*29*/
    	
    	"npcDisappear",	/*30*/
    	"move",	/*31*/
    	"stop",	/*32*/
    	"setDir", /*33*/
    	
    	"setFace", /*34*/
    	"wait",	/*35*/
    	"debug", /*36*/
    	"complete", /*37 剧情完毕*/
    	
    	"if", /*38*/
    	"else",	/*39*/
    	"endIf", /*40*/
    	"sync", /*41*/
    	
    	"endSync", /*42*/
    	"loop", /*43*/
    	"endLoop", /*44*/
    	"{", /*45*/
    	
    	"}", /*46*/
    	"ctrl", /*47*/
    	"showAction", /*48*/
    	"screenFlash", /*49*/
    	
    	"aside", /*50*/
    	"set", /*51*/
    	"screenShake", /*52*/
    	"setStatus", /*53*/
    };
    
    public static final int TYPE_NONE = -1;
    public static final int TYPE_AREA = 0;
    public static final int TYPE_SPRITE = 1;
    public static final int TYPE_NULL = 2;
    public static final int TYPE_NEXT_AREA = 3;
    /**
     * Chooses the branch checkTrigger takes. It is set by parseCondition from the condition header
     * line and is TYPE_NONE for an unknown type word, which matches no case.
     */
    private int conditionType;
    /**
     * NPC indices from a sprite condition; checkTrigger tests the probe point against each listed
     * NPC in order and fires on the first hit.
     */
    private int[] spriteIds;
    /**
     * Four numbers from an area or nextArea condition, passed as the last four arguments of
     * Painter.overlaps; the first is stored one less than written.
     */
    private int[] areaBounds;
    /**
     * Becomes true when checkTrigger fires and is cleared when the root block ends or a complete
     * command has a positive value; while true, update steps the tree instead of testing the
     * trigger.
     */
    boolean finished;
    /**
     * Edge guard for area triggers. Starting true means the probe must first be seen outside the
     * area, so standing inside at load does not fire. A non-key firing sets it back to true, so
     * the player has to leave and come back in.
     */
    boolean readyToTrigger = true;
    /**
     * When true, area triggers also need MainCanvas.confirmPressed and the probe is moved in front
     * of the NPC. Set by a keyOK header line and cleared by a sprite condition.
     */
    public boolean keyOk;
    /**
     * Pending destination stored by setScene through saveState and applied by restoreState when a
     * complete command runs; static, so shared by all scripts.
     */
    static int savedX;
    static int savedY;
    static int savedMapId;
    static int savedDirection;
    /**
     * Set by saveState; complete calls restoreState only when it is true.
     */
    static boolean hasSaved;
    static boolean savedKeyOk;
    /**
     * Set by breakBattle and cleared by the next complete command.
     */
    static boolean battleBroken;

    /** 构造脚本状态机。 */
    public EventScript(String[] lines) {
        // Header lines are consumed here; only the numbered body lines, with their numbering
        // removed, reach buildBlock.
        String[] parsed = parseLines(lines);
        if (parsed == null) {
            System.out.println("script error!!!");
        } else {
            // The root gets mode 1 and an empty namespace, so its entries run in order with
            // top-level addresses such as "|3" and "|4". It has no header entry, so its first
            // command sits in slot 3, where the counter starts.
            this.commandTree = buildBlock(parsed, 0, parsed.length, "", 1);
        }
    }

    public void checkKeyword(String str) {
        // 遍历 COMMAND_NAMES 数组，检查 str 是否等于 COMMAND_NAMES 中的某个字符串。
        for (int i = 0; i < COMMAND_NAMES.length; i++) {
            if (firstToken(str).equals(COMMAND_NAMES[i])) {
                return;
            }
        }
    }

    /**
     * Steps the tree once via runBlock, then reports whether the root block is in the end state;
     * the trigger is not consulted and finished is left as it is.
     */
    public boolean isFinished() {
    	runBlock(commandTree);
        return ((String)this.commandTree.elementAt(FLAG_ON)).equals(END_STATE);
    }

    public void update() {
        // A nonzero flag means a complete command marked this event done, so it neither triggers
        // nor runs while the flag stays set.
        if (eventId >= 0 && SceneLoader.flags[eventId] != 0) {
            return;
        }
        // Only an idle script tests its trigger; when checkTrigger sets finished, the tree gets
        // its first step in this same call.
        if (!this.finished) {
            checkTrigger();
        }
        if (this.finished) {
            runBlock(this.commandTree);
            if (((String)this.commandTree.elementAt(FLAG_ON)).equals(END_STATE)) {
                this.finished = false;
                // The tree is rewound only while the event is not marked done, so a run ended by
                // "complete 0", or one with a negative id, can trigger again from its first line.
                if (eventId < 0 || SceneLoader.flags[eventId] == 0) {
                	resetBlock(commandTree);
                }
            }
        }
    }

    /**
     * Same stepping and rewinding as update, but it runs the tree regardless of finished and
     * without testing the trigger.
     */
    public void advance() {
        if (eventId >= 0 && SceneLoader.flags[eventId] != 0) {
            return;
        }
        runBlock(commandTree);
        if (((String)this.commandTree.elementAt(FLAG_ON)).equals(END_STATE)) {
        	finished = false;
            if (eventId < 0 || SceneLoader.flags[eventId] == 0) {
                resetBlock(this.commandTree);
            }
        }
    }

    /** 解析触发条件。 */
    private void parseCondition(String str) {
        // The argument comes from a space split and holds no ' ', so indexOf yields -1 and the
        // whole token, e.g. "area,10,20,16,16", is split on commas.
        String[] bounds = split(str.substring(str.indexOf(32) + 1, str.length()), ",");
        String typeToken = bounds[0];
        if (typeToken.equals("area")) {
        	conditionType = TYPE_AREA;
            // For "area,10,20,16,16" this stores {9, 20, 16, 16}.
            this.areaBounds = new int[]{parseInt(bounds[1]) - 1, parseInt(bounds[2]), parseInt(bounds[3]), parseInt(bounds[4])};
        } else if (typeToken.equals("nextArea")) {
            this.conditionType = TYPE_NEXT_AREA;
            this.areaBounds = new int[]{parseInt(bounds[1]) - 1, parseInt(bounds[2]), parseInt(bounds[3]), parseInt(bounds[4])};
        } else if (typeToken.equals("sprite")) {
            // Every field after the type word is an NPC index: "sprite,2,5" gives {2, 5}.
            this.spriteIds = new int[bounds.length - 1];
            for (int i = 0; i < this.spriteIds.length; i += FLAG_ON) {
                this.spriteIds[i] = parseInt(bounds[i + FLAG_ON]);
            }
            this.conditionType = TYPE_SPRITE;
            // A sprite condition clears keyOk, but parseLines handles lines in order, so a later
            // "keyOK true" line turns it back on.
            this.keyOk = false;
        } else if (typeToken.equals("null")) {
            // A null condition fires on the first checkTrigger call that gets past the position
            // guard.
            this.conditionType = TYPE_NULL;
        } else {
            this.conditionType = TYPE_NONE;
        }
    }

    private void checkTrigger() {
        int spriteX;
        int spriteY;
        int i;
        // While SceneLoader.scriptEnabled is false nothing triggers; the ctrl command sets that
        // flag.
        if (!SceneLoader.scriptEnabled) {
            return;
        }
        // The probe point starts at the current NPC's homeX and homeY.
        spriteX = GameScreen.npcs[GameScreen.currentNpcIndex].homeX;
        spriteY = GameScreen.npcs[GameScreen.currentNpcIndex].homeY;
        // Triggers are tested only when posX equals homeX and posY equals homeY + 1; otherwise the
        // call returns without changing any state.
        if (GameScreen.npcs[GameScreen.currentNpcIndex].posX != spriteX
        		|| GameScreen.npcs[GameScreen.currentNpcIndex].posY != spriteY + FLAG_ON) {
            return;
        }
        // Sprite, nextArea and key-operated triggers test a point moved by facing; a plain area
        // trigger without keyOk uses the home point unchanged.
        if (this.conditionType == TYPE_SPRITE || this.conditionType == TYPE_NEXT_AREA || this.keyOk) {
            // 按朝向把检测点移到角色前方
            switch (GameScreen.npcs[GameScreen.currentNpcIndex].moveFacing) {
                // For facing 1 a home point of (100, 50) becomes (124, 42); facing values other
                // than 0 to 3 leave the point where it is.
                case FLAG_OFF /*0*/:
                    spriteX += 8;
                    spriteY -= 24;
                    break;
                case FLAG_ON /*1*/:
                    spriteX += 24;
                    spriteY -= 8;
                    break;
                case 2 /*2*/:
                    spriteX += 8;
                    spriteY += 8;
                    break;
                case 3 /*3*/:
                    spriteX += -8;
                    spriteY -= 8;
                    break;
            }
        }
        switch (this.conditionType) {
            case TYPE_AREA /*0*/:
            case TYPE_NEXT_AREA /*3*/:
                // Armed state: the first check that finds the probe outside the area clears
                // readyToTrigger, and only a later check inside can fire.
                if (this.readyToTrigger) {
                    if (!Painter.overlaps(spriteX, spriteY, 0,0, this.areaBounds[FLAG_OFF], this.areaBounds[FLAG_ON], this.areaBounds[2], this.areaBounds[3])) {
                        this.readyToTrigger = false;
                    }
                } else if (Painter.overlaps(spriteX, spriteY, 0,0, this.areaBounds[FLAG_OFF], this.areaBounds[FLAG_ON], this.areaBounds[2], this.areaBounds[3])) {
                    // Key-operated area: fires on a confirm press while inside, and because
                    // readyToTrigger stays false on this path it can fire again without leaving.
                    if (this.keyOk) {
                        if (MainCanvas.confirmPressed) {
                            this.finished = true;
                            // The area and sprite firing paths call GameScreen.onIdle and clear
                            // pendingHint; the null condition path does neither.
                            GameScreen.onIdle();
                            GameScreen.pendingHint = false;
                            return;
                        }
                        return;
                    }
                    // Re-arming here means the probe must leave the area before the next firing.
                    this.readyToTrigger = true;
                    this.finished = true;
                    GameScreen.onIdle();
                    GameScreen.pendingHint = false;
                    return;
                }
                return;
            case TYPE_SPRITE /*1*/:
                // Sprite triggers need MainCanvas.confirmPressed to be true; spriteIds is null
                // when no sprite condition was parsed.
                if (this.spriteIds == null || !MainCanvas.confirmPressed) {
                    return;
                }
                for (i = FLAG_OFF; i < this.spriteIds.length; i += FLAG_ON) {
                    // A listed NPC is hit when it is visible and Painter.overlaps accepts the
                    // zero-size probe against a 17 by 16 box at the NPC's posX and posY.
                    if (GameScreen.npcs[this.spriteIds[i]].visible && Painter.overlaps(spriteX, spriteY, 0,0, GameScreen.npcs[this.spriteIds[i]].posX, GameScreen.npcs[this.spriteIds[i]].posY, 17, 16)) {
                        // An NPC whose spriteType is 35 is also switched to state 7 before the
                        // event starts.
                        if (GameScreen.npcs[this.spriteIds[i]].spriteType == 35) {
                            GameScreen.npcs[this.spriteIds[i]].setState(7);
                        }
                        GameScreen.onIdle();
                        GameScreen.pendingHint = false;
                        this.finished = true;
                        return;
                    }
                }
                return;
            case TYPE_NULL /*2*/:
                this.finished = true;
                return;
            default:
                return;
        }
    }

    /** 解析行。 */
    private String[] parseLines(String[] lines) {
    	String cleaned;
        Vector vector = new Vector();
        // Header words are read into fields wherever they appear. Any other line is kept only if
        // its first word contains a '.', and then only the text after its first space. For "12.
        // move 0,3,1" the kept line is "move 0,3,1".
        for (int i = FLAG_OFF; i < lines.length; i += FLAG_ON) {
            String token = firstToken(lines[i]);
            if (token.equals("event") || token.equals("battle")) {
                this.eventName = split(lines[i], " ")[FLAG_ON];
            } else if (token.equals("id")) {
                this.eventId = parseInt(split(lines[i], " ")[FLAG_ON]);
            } else if (token.equals("condition")) {
                parseCondition(split(lines[i], " ")[FLAG_ON]);
            } else if (token.equals("keyOK")) {
                // Any value other than the exact word true sets keyOk to false.
                this.keyOk = split(lines[i], " ")[FLAG_ON].equals("true");
            } else {
                if (token.indexOf(".") != -1) {
                    cleaned = lines[i].substring(lines[i].indexOf(" ") + FLAG_ON, lines[i].length()).trim();
                    // A body line that is blank after its number is dropped.
                    if (!cleaned.equals("")) {
                        checkKeyword(cleaned);
                        vector.addElement(cleaned);
                    }
                }
            }
        }
        String[] parsed = new String[vector.size()];
        vector.copyInto(parsed);
        return parsed;
    }

    /**
     * Removes every ' ' but leaves tabs and other whitespace. It squeezes if and loop conditions
     * into the form the expression parser splits on, e.g. " event[3] = 1" becomes "event[3]=1".
     */
    private static String stripSpaces(String input) {
        StringBuffer out = new StringBuffer();
        for (int beginIndex = FLAG_OFF; beginIndex < input.length(); beginIndex += FLAG_ON) {
            char c = input.charAt(beginIndex);
            if (c != ' ') {
                out.append(c);
            }
        }
        return out.toString();
    }

    private Vector buildBlock(String[] lines, int beginIndex, int endIndex, String namespace, int bfToPc) {
        // Address counter that starts at 3 and grows in step with the slots entries are added to,
        // so the last part of each address equals the entry's slot index in its block.
        int nextIndex = 3;
        Vector block = new Vector();
        block.addElement(new StringBuffer().append("").append(bfToPc).toString());/* 执行模式: 0 并行执行, 1 顺序执行 */
        block.addElement(READY_STATE);
        block.addElement("3");
        // A nested block keeps its opening line (if, loop, sync or "{") as a header entry in slot
        // 3, taken from the line just before beginIndex; the root has none.
        if (beginIndex > 0) {
            String[] objArr = new String[3];
            objArr[FLAG_OFF] = lines[beginIndex - FLAG_ON];
            objArr[FLAG_ON] = READY_STATE;
            objArr[2] = new StringBuffer().append(namespace).append("|").append(nextIndex++).toString();
            block.addElement(objArr);
        }
        // Worked case: root lines a, "if x", b, else, c, endIf, d give root slot 3 = a ("|3"),
        // slot 4 = the if block ("|4") and slot 5 = d ("|5"). Inside the if block, "if x" is
        // "|4|3", b "|4|4", else "|4|5", c "|4|6" and endIf "|4|7".
        for (int i = beginIndex; i < endIndex; i += FLAG_ON) {
            String childNamespace = new StringBuffer().append(namespace).append("|").append(nextIndex++).toString();
            String sectionToken = firstToken(lines[i]);
            int matchedBegin;
            // The child spans the body plus the closing line, so the closing line is its last
            // entry; i is set to that line so scanning resumes after it.
            if (compareStrings(sectionToken, "{") == 0) {
                matchedBegin = findMatchingEnd(lines, i, "{", "}");
                block.addElement(buildBlock(lines, i + FLAG_ON, matchedBegin + FLAG_ON, childNamespace, FLAG_ON));
                i = matchedBegin;
            } else if (compareStrings(sectionToken, "if") == 0) {
                matchedBegin = findMatchingEnd(lines, i, "if", "endIf");
                block.addElement(buildBlock(lines, i + FLAG_ON, matchedBegin + FLAG_ON, childNamespace, FLAG_ON));
                i = matchedBegin;
            } else if (compareStrings(sectionToken, "loop") == 0) {
                matchedBegin = findMatchingEnd(lines, i, "loop", "endLoop");
                block.addElement(buildBlock(lines, i + FLAG_ON, matchedBegin + FLAG_ON, childNamespace, FLAG_ON));
                i = matchedBegin;
            } else if (compareStrings(sectionToken, "sync") == 0) {
                matchedBegin = findMatchingEnd(lines, i, "sync", "endSync");
                // A sync block is built with mode 0, so its body entries run side by side; the
                // other blocks run in order.
                block.addElement(buildBlock(lines, i + FLAG_ON, matchedBegin + FLAG_ON, childNamespace, 0));
                i = matchedBegin;
            } else {
                String[] objArr2 = new String[3];
                objArr2[FLAG_OFF] = lines[i];
                objArr2[FLAG_ON] = READY_STATE;
                objArr2[2] = childNamespace;
                block.addElement(objArr2);
            }
        }
        return block;
    }

    /**
     * Searches only this block's own command entries from slot 3 on; nested blocks are skipped, so
     * an else of an inner if is not found. Returns -1 when there is no else.
     */
    private int findElse(Vector tree) {
        for (int i = 3; i < tree.size(); i += FLAG_ON) {
            Object entry = tree.elementAt(i);
            if (!(entry instanceof Vector) && compareStrings(firstToken(((String[])entry)[FLAG_OFF]), "else") == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts nesting from the opening line itself: for loop, loop, endLoop, endLoop starting at 0
     * the count runs 1, 2, 1, 0 and 3 is returned. Returns -1 if the count never comes back to
     * zero.
     */
    private int findMatchingEnd(String[] lines, int beginIndex, String beginKw, String endKw) {
        int nest = FLAG_OFF;
        for (int i = beginIndex; i < lines.length; i += FLAG_ON) {
            String lineKw = firstToken(lines[i]);
            if (compareStrings(lineKw, beginKw) == 0) {
                nest += FLAG_ON;
            } else if (compareStrings(lineKw, endKw) == 0) {
                nest--;
                if (nest == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Marks the entry at addr finished. Addresses are full paths from the root, so any object
     * holding an entry's address can complete it here.
     */
    public void jumpTo(String addr) {
        advanceTo(this.commandTree, addr);
    }

    /**
     * Follows the address one level per "|n" part: n picks slot n of this block and the rest goes
     * to the nested block. On the way back it moves counters and states forward, and it returns
     * this block's resulting state.
     */
    private String advanceTo(Vector block, String pc) {
        if (block.size() <= 0) {
            return END_STATE;
        }
        // For "|4|7" the next separator is at 2, giving currentIndex 4 and the remainder "|7".
        int tokenEnd = pc.indexOf('|', FLAG_ON);
        if (tokenEnd == -1) {
            tokenEnd = pc.length();
        }
        int bfToPc = parseInt((String)block.elementAt(FLAG_OFF));
        int currentIndex = parseInt(pc.substring(FLAG_ON, tokenEnd));
        switch (bfToPc) {
            // Side-by-side block: marks the addressed command ended or passes the address on, then
            // recomputes the block state, which stays ready while any body entry has not ended.
            case FLAG_OFF /*0*/:
                String nextState = END_STATE;
                // Slots 4 to size - 2 are the body; the sync header in slot 3 and the closing line
                // in the last slot are left out.
                for (int i = 4; i < block.size() - FLAG_ON; i += FLAG_ON) {
                    Object entry = block.elementAt(i);
                    if (entry instanceof Vector) {
                        Vector subtree = (Vector) entry;
                        if (i == currentIndex) {
                            if (advanceTo(subtree, pc.substring(tokenEnd, pc.length())).equals(END_STATE)) {
                            } else {
                                nextState = READY_STATE;
                            }
                        } else if (((String)subtree.elementAt(FLAG_ON)).equals(END_STATE)) {
                        } else {
                            nextState = READY_STATE;
                        }
                    } else {
                        String[] entryArr = (String[]) entry;
                        if (i == currentIndex) {
                            entryArr[FLAG_ON] = END_STATE;
                        }
                        if (entryArr[FLAG_ON].equals(END_STATE)) {
                        } else {
                            nextState = READY_STATE;
                        }
                    }
                }
                block.setElementAt(nextState, FLAG_ON);
                return nextState;
            case FLAG_ON /*1*/:
            	// In-order block: finishing a command, or a nested block that reports the end
            	// state, moves the counter one past its stored value. Finishing the last slot (the
            	// closing line, or the root's last command) ends the block.
            	Object entry = block.elementAt(currentIndex);
                if (!(entry instanceof Vector)) {
                	block.setElementAt(new StringBuffer().append("").append(parseInt((String)block.elementAt(2)) + FLAG_ON).toString(), 2);
                    ((String[])entry)[FLAG_ON] = END_STATE;
                    if (currentIndex == block.size() - FLAG_ON) {
                    	block.setElementAt(END_STATE, FLAG_ON);
                        return END_STATE;
                    }
                    return READY_STATE;
                }else if (advanceTo((Vector)entry, pc.substring(tokenEnd, pc.length())).equals(END_STATE)) {
                	block.setElementAt(new StringBuffer().append("").append(parseInt((String)block.elementAt(2)) + FLAG_ON).toString(), 2);
                    if (currentIndex == block.size() - FLAG_ON) {
                    	block.setElementAt(END_STATE, FLAG_ON);
                        return END_STATE;
                    }
                    return READY_STATE;
                } else {
                	return READY_STATE;
                }
            default:
                return END_STATE;
        }
    }

    /**
     * One step of work: an ended block is skipped, a side-by-side block gives each body entry a
     * turn, and an in-order block handles only the entry its counter points at.
     */
    private void runBlock(Vector tree) {
        if (tree.size() <= 0) {
            return;
        }else if (((String)tree.elementAt(FLAG_ON)).equals(END_STATE)) {
            return;
        }
        switch (parseInt((String)tree.elementAt(FLAG_OFF))) {
            // executeCommand passes over entries already in go or end, so calling this every frame
            // does not repeat commands.
            case FLAG_OFF /*0*/:
                for (int i = 4; i < tree.size() - FLAG_ON; i += FLAG_ON) {
                	Object entry = tree.elementAt(i);
                    if (entry instanceof Vector) {
                        runBlock((Vector) entry);
                    } else {
                        executeCommand((String[]) entry);
                    }
                }
                break;
            case FLAG_ON /*1*/:
                // Control lines are handled here; after moving the counter they recurse so the
                // entry that follows still gets this step.
                int position = parseInt((String)tree.elementAt(2));
                Object entry = tree.elementAt(position);
                if (entry instanceof Vector) {
                    runBlock((Vector) entry);
                    break;
                }
                String line = ((String[])entry)[0];
                String keyword = firstToken(line);
                // loop header: a true condition rewinds the whole block, nested blocks included,
                // and restarts the body at the next slot; a false one completes the endLoop entry,
                // which ends the block.
                if (keyword.equals(LOOP_TOKEN)) {
                    String expr = stripSpaces(restOfLine(line));
                    if (evaluateCondition(expr)) {
                        resetBlock(tree);
                        tree.setElementAt(new StringBuffer().append("").append(position + FLAG_ON).toString(), 2);
                        runBlock(tree);
                        break;
                    }
                    int endIndex = tree.size() - FLAG_ON;
                    tree.setElementAt(new StringBuffer().append("").append(endIndex).toString(), 2);
                    jumpTo(((String[])tree.elementAt(endIndex))[2]);
                    return;
                }
                // if header: a true condition continues at the next slot. A false one continues
                // just after this block's own else; with no else, it completes the endIf entry and
                // so ends the block.
                if (keyword.equals(IF_TOKEN)) {
                    String condition = restOfLine(line);
                    int skip;
                    if (evaluateCondition(stripSpaces(condition))) {
                        skip = position + FLAG_ON;
                    } else {
                        skip = findElse(tree);
                        if (skip == -1) {
                            skip = tree.size() - FLAG_ON;
                            tree.setElementAt(new StringBuffer().append("").append(skip).toString(), 2);
                            jumpTo(((String[])tree.elementAt(skip))[2]);
                            return;
                        }
                        // Starting past the else line matters: reaching else in order means the
                        // true branch is done and jumps to the end.
                        skip += FLAG_ON;
                    }
                    tree.setElementAt(new StringBuffer().append("").append(skip).toString(), 2);
                    runBlock(tree);
                    break;
                }
                // sync and "{" headers carry no work, so the counter steps past them within the
                // same step.
                if (!keyword.equals(SYNC_TOKEN) && !keyword.equals("{")) {
                    if (keyword.equals(ELSE_TOKEN)) {
                        /*执行到else时跳到块末尾*/
                        int endIndex = tree.size() - FLAG_ON;
                        tree.setElementAt(new StringBuffer().append("").append(endIndex).toString(), 2);
                        jumpTo(((String[])tree.elementAt(endIndex))[2]);
                        break;
                    }
                    // Closing lines (endSync, "}", endIf) are completed through jumpTo, which ends
                    // this block and lets the parent move on.
                    if (!(keyword.equals(END_SYNC_TOKEN) || keyword.equals("}") || keyword.equals(END_IF_TOKEN))) {
                        // endLoop sends the counter back to slot 3, the loop header, so the
                        // condition is tested again within this step.
                        if (keyword.equals(END_LOOP_TOKEN)) {
                            tree.setElementAt(new StringBuffer().append("").append(3).toString(), 2);
                            runBlock(tree);
                            break;
                        }
                        // Any other line is a command; executeCommand decides whether it completes
                        // now or later.
                        executeCommand((String[])entry);
                        break;
                    }
                    tree.setElementAt(new StringBuffer().append("").append(parseInt((String)tree.elementAt(2)) + FLAG_ON).toString(), 2);
                    jumpTo(((String[])entry)[2]);
                    break;
                }
                tree.setElementAt(new StringBuffer().append("").append(parseInt((String)tree.elementAt(2)) + FLAG_ON).toString(), 2);
                runBlock(tree);
                break;
        }
    }

    /**
     * Puts a block back to its built state: the mode in slot 0 is kept, the state becomes ready,
     * the counter goes to slot 3, and every command entry, nested ones included, becomes ready.
     */
    private void resetBlock(Vector tree) {
        for (int i = FLAG_OFF; i < tree.size(); i += FLAG_ON) {
        	Object entry = tree.elementAt(i);
            switch (i) {
                case FLAG_OFF /*0*/:
                    break;
                case FLAG_ON /*1*/:
                    tree.setElementAt(READY_STATE, FLAG_ON);
                    break;
                case 2 /*2*/:
                    tree.setElementAt("3", 2);
                    break;
                default:
                    if (entry instanceof Vector) {
                        resetBlock((Vector) entry);
                        break;
                    } else {
                        ((String[])entry)[FLAG_ON] = READY_STATE;
                        break;
                    }
            }
        }
    }

    /**
     * Runs a command entry only while it is ready, switching it to go first so later steps skip
     * it. Most commands read their arguments from the first space-free token after the keyword,
     * split on commas, so those arguments are written without spaces. Commands that return early
     * stay in go until their address reaches jumpTo.
     */
    private void executeCommand(String[] vector) {
        if (vector[FLAG_ON].equals(READY_STATE)) {
            vector[FLAG_ON] = GO_STATE;
            String keyword = firstToken(vector[FLAG_OFF]);
            String[] boolStr;
            int npcIndex;
            // "ctrl false" or "ctrl true" switches triggering for every script, since checkTrigger
            // reads the shared SceneLoader.scriptEnabled.
            if (keyword.equals("ctrl")) {
                boolStr = split(vector[FLAG_OFF], " ");
                SceneLoader.scriptEnabled = parseBoolean(boolStr[FLAG_ON]);
                clearNpcWait();
            }
            else if (keyword.equals("set"))
            {
            	// For "set event[4],event[4]+1" the expression is evaluated and stored in
            	// flags[4]; a space inside it would cut the expression short.
            	String line = split(vector[FLAG_OFF], " ")[FLAG_ON];
                String[] var = split(line, ",");
                setVariable(var[FLAG_OFF], var[FLAG_ON]);
            }else if (keyword.equals("setNpcInitPos")) {
                String line = split(vector[FLAG_OFF], " ")[FLAG_ON];
                String[] var = split(line, ",");
                // "setNpcInitPos p[2],10,20,1" writes 10, 20 and 1 into
                // SceneLoader.scriptVarPositions[2]; the text before the bracket is not checked.
                int openBracketIdx = var[FLAG_OFF].indexOf("[");
                int closeBracketIdx = var[FLAG_OFF].indexOf("]");
                int arrayIdx = parseInt(var[FLAG_OFF].substring(openBracketIdx + 1, closeBracketIdx));
                SceneLoader.scriptVarPositions[arrayIdx][FLAG_OFF] = parseShort(var[FLAG_ON]);
                SceneLoader.scriptVarPositions[arrayIdx][FLAG_ON] = parseShort(var[2]);
                SceneLoader.scriptVarPositions[arrayIdx][2] = parseShort(var[3]);
            }else if (keyword.equals("debug")) {
                // Unlike most commands, debug keeps all text after the first space, spaces
                // included, expands its tags and shows it as one line.
                int cmdEnd = vector[FLAG_OFF].indexOf(" ");
                String rawContent = vector[FLAG_OFF].substring(cmdEnd, vector[FLAG_OFF].length()).trim();
                String[] debugStr = new String[]{expandTemplate(rawContent)};
                MainCanvas.showMessage(debugStr);
            }else if (keyword.equals("complete")) {
            	/*complete 0*/
                int flagVal = parseInt(split(vector[FLAG_OFF], " ")[FLAG_ON]);
                // The flag is written only when the script has an id. A positive value also clears
                // finished, and because update then returns early on the nonzero flag, the event
                // stays done while the flag holds.
                if (eventId >= 0) {
                	SceneLoader.flags[eventId] = (short) flagVal;
                    if (flagVal > 0) {
                        finished = FLAG_OFF != 0;
                    }
                }
                // A destination stored earlier by setScene is applied now, so the scene change
                // happens when the event completes rather than when setScene ran.
                if (hasSaved) {
                    restoreState();
                }
                if (battleBroken) {
                    battleBroken = FLAG_OFF != 0;
                }
            }else if (keyword.equals("move")) {
            	/*move 0,3,1*/
                String commandText = split(vector[0], " ")[1];
                // For "move 0,3,1" NPC 0 walks to (3, 1). The NPC receives the script and this
                // entry's address, and the early return leaves the entry in go.
                String[] paramsText = split(commandText, ",");
                npcIndex = parseInt(paramsText[FLAG_OFF]);
                int targetX = parseInt(paramsText[FLAG_ON]);
                int targetY = parseInt(paramsText[2]);
                GameScreen.npcs[npcIndex].setCallback(this, vector[2]);
                GameScreen.npcs[npcIndex].walkTo(targetX, targetY);
                return;
            }else if (keyword.equals("wait")) {
                String waitValHolder = split(vector[0], " ")[1];
                // The second comma field is the frame count: "wait 0,30" sets waitFrames to 30.
                String waitVal = split(waitValHolder, ",")[1];
                waitFrames = parseInt(waitVal);
            }else if (keyword.equals("npcAppear")) {
                // npcAppear id,_,x,y,dir: the second field is not read; the NPC is put in state -1
                // and placed at (x, y) facing dir.
                String[] arr = split(split(vector[0], " ")[1], ",");
                int npcId = parseInt(arr[FLAG_OFF]);
                int posX = parseInt(arr[2]);
                int posY = parseInt(arr[3]);
                int dir = NpcActor.parseDirection(arr[4]);
                GameScreen.npcs[npcId].setState(-1);
                GameScreen.npcs[npcId].teleport(posX, posY, dir);
            }else if (keyword.equals("npcDisappear")) {
                // Only the first comma field, the NPC index, is read.
                int npcId = parseInt(split(split(vector[0], " ")[1], ",")[0]);
                GameScreen.npcs[npcId].hide();
            }else if (keyword.equals("setDir")) {
                String[] arr = split(split(vector[0], " ")[1], ",");
                int npcId = parseInt(arr[FLAG_OFF]);
                int dir = NpcActor.parseDirection(arr[FLAG_ON]);
                GameScreen.npcs[npcId].setFacing(dir);
            }else if (keyword.equals("step")) {
                // step npc,turnBack,time,useCurrent: when the fourth field is true the current NPC
                // receives the wait instead of the listed one; like move, the entry stays in go.
                String[] arr = split(split(vector[0], " ")[1], ",");
                npcIndex = parseInt(arr[FLAG_OFF]);
                boolean turnBack = parseBoolean(arr[1]);
                int time = parseInt(arr[2]);
                int targetIdx = parseBoolean(arr[3]) ? GameScreen.currentNpcIndex : npcIndex;
                GameScreen.npcs[targetIdx].waitFor(turnBack, time);
                GameScreen.npcs[targetIdx].setCallback(this, vector[2]);
                return;
            }
            else{
            	 if (keyword.equals("setCamera")) {
                     // With one field, setCamera switches currentNpcIndex to that index and leaves
                     // focusLocked false; with two fields it locks the focus at (x, y). Either way
                     // the viewport receives this entry's address and the entry stays in go.
                     GameScreen.focusLocked = FLAG_OFF != 0;
                     /* 相机定点 */
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     if (arr.length == FLAG_ON) {
                         GameScreen.currentNpcIndex = (byte)parseInt(arr[FLAG_OFF]);
                     } else {
                         int camX = parseInt(arr[FLAG_OFF]);
                         int camY = parseInt(arr[FLAG_ON]);
                         GameScreen.focusX = camX;
                         GameScreen.focusY = camY;
                         GameScreen.focusLocked = FLAG_ON != 0;
                     }
                     GameScreen.viewport.setListener(this, vector[2]);
                     MapScreen.followPending = FLAG_ON != 0;
                     clearNpcWait();
                     return;
                 } else if (keyword.equals("showAction")) {
                     // showAction npc,action queues the action on that NPC and waits on the
                     // entry's address, as move does.
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     npcIndex = parseInt(arr[FLAG_OFF]);
                     byte actionId = (byte)parseInt(arr[FLAG_ON]);
                     GameScreen.npcs[npcIndex].queueAction(actionId);
                     GameScreen.npcs[npcIndex].setCallback(this, vector[2]);
                     return;
                 }else if (keyword.equals("showText")) {
                     // showText target,direction,duration,title,text: the comma split broke the
                     // text apart, so fields from the fifth on are joined back with commas. "Hi,
                     // there" comes back as "Hi,there" because split trims each piece and drops
                     // empty ones.
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     String target = arr[FLAG_OFF];
                     String direction = arr[FLAG_ON];
                     int duration = parseInt(arr[2]);
                     String titleLabel = arr[3];
                     StringBuffer contentBuilder = new StringBuffer();
                     for (int i = 4; i < arr.length; i++) {
                         contentBuilder.append(arr[i]);
                         if (i != arr.length - FLAG_ON) {
                             contentBuilder.append(",");
                         }
                     }
                     String msgText = expandTemplate(contentBuilder.toString());
                     GameScreen.setupTitleCard(GameScreen.findHeadIndex(target), 0, (byte)duration, titleLabel, msgText, false);
                     clearNpcWait();
                 } else if (keyword.equals("showBattleText")) {
                     // Same field layout as showText, but the last setupTitleCard argument is true
                     // and clearNpcWait is not called.
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     String target = arr[FLAG_OFF];
                     String direction = arr[FLAG_ON];
                     int duration = parseInt(arr[2]);
                     String titleLabel = arr[3];
                     StringBuffer contentBuilder = new StringBuffer();
                     for (int i = 4; i < arr.length; i++) {
                         contentBuilder.append(arr[i]);
                         if (i != arr.length - FLAG_ON) {
                             contentBuilder.append(",");
                         }
                     }
                     String msgText = expandTemplate(contentBuilder.toString());
                     GameScreen.setupTitleCard(GameScreen.findHeadIndex(target), 0, (byte)duration, titleLabel, msgText, true);
                 } else if (keyword.equals("showChoice")) {
                     // showChoice cancel,prompt,option...: the options start at the third field
                     // and go to GameScreen.showDialogLines. The command completes at once; a
                     // later expression can read MainCanvas.settingsCursor through the name
                     // choice.
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     boolean hasCancel = parseBoolean(arr[FLAG_OFF]);
                     expandTemplate(arr[FLAG_ON]);
                     String[] choices = new String[arr.length - 2];
                     for (int i = FLAG_OFF; i < choices.length; i++) {
                         choices[i] = arr[i + 2];
                     }
                     GameScreen.showDialogLines(choices, hasCancel);
                     clearNpcWait();
                 } else if (keyword.equals("setScene")) {
                     // setScene x,y,map,dir,keyOk only stores the destination; the next complete
                     // command applies it.
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     saveState(parseInt(arr[FLAG_OFF]), parseInt(arr[FLAG_ON]), parseInt(arr[2]), NpcActor.parseDirection(arr[3]), parseBoolean(arr[4]));
                     clearNpcWait();
                 } else if (keyword.equals("setBattle")) {
                     // A third field of null stores -1 as BattleController.pendingEvent; any other
                     // value is stored as a byte.
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     boolean noEscape = parseBoolean(arr[0]);
                     boolean allowRetreat = parseBoolean(arr[1]);
                     if (arr[2].equals("null")) {
                         BattleController.pendingEvent = -1;
                     } else {
                         BattleController.pendingEvent = (byte)parseInt(arr[2]);
                     }
                     GameScreen.startBattleFromQueue(noEscape, allowRetreat);
                     clearNpcWait();
                 } else if (keyword.equals("breakBattle")) {
                     breakBattle();
                 } else if (keyword.equals("setTeam")) {
                	 /* setTeam 0*/
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     // setTeam i,j,...: the listed indices become the party, selectedMember goes
                     // back to 0 and currentNpcIndex becomes the first listed index.
                     byte[] team = new byte[arr.length];
                     for (int i = FLAG_OFF; i < team.length; i += FLAG_ON) {
                         team[i] = (byte) parseInt(arr[i]);
                     }
                     GameScreen.partyIndices = team;
                     GameScreen.selectedMember = FLAG_OFF;
                     GameScreen.currentNpcIndex = team[0];
                 } else if (keyword.equals("initEmy")) {
                     // Only the first comma field is read and queued through
                     // GameScreen.queueEnemy.
                     npcIndex = parseInt(split(split(vector[0], " ")[1], ",")[0]);
                     GameScreen.queueEnemy(npcIndex);
                 } else if (keyword.equals("addLog")) {
                     MainCanvas.questIndex = (short) parseInt(split(vector[0], " ")[FLAG_ON]);
                 } else if (keyword.equals("delLog")) {
                     String ignoredArg = split(vector[0], " ")[1];
                 } else if (keyword.equals("changeSkill")) {
                     // The player index comes from the second field and the skill type from the
                     // third.
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     arr[FLAG_OFF].equals("true");
                     int playerIndex = parseInt(arr[FLAG_ON]);
                     int type = parseInt(arr[2]);
                     GameScreen.learnSkill(GameScreen.fighters[playerIndex], type);
                 } else if (keyword.equals("changeEquip")) {
                 	/*changeEquip add 3,0*/
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     // Only the add form does anything; it grants the equipment id in the second
                     // field.
                     if (arr[FLAG_OFF].equals("add")) {
                         int equipId = parseInt(arr[FLAG_ON]);
                         parseInt(arr[2]);
                         GameScreen.grantEquipment(equipId);
                     }
                 } else if (keyword.equals("changeItem")) {
                 	String[] arr = split(split(vector[0], " ")[1], ",");
                     // changeItem add,id,count grants count of item id; any other first word does
                     // nothing.
                     if (arr[0].equals("add")) {
                         int itemId = parseInt(arr[1]);
                         int countNum = parseInt(arr[2]);
                         GameScreen.grantItem(itemId, countNum);
                     }
                 } else if (keyword.equals("changeExp")) {
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     // changeExp add,fighter,amount adds straight to that fighter's exp field.
                     if (arr[FLAG_OFF].equals("add")) {
                         int targetIndex = parseInt(arr[FLAG_ON]);
                         int exp = parseInt(arr[2]);
                         GameScreen.fighters[targetIndex].exp += exp;
                     }
                 } else if (keyword.equals("changeMoney")) {
                 	/* changeMoney add,100*/
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     // Any first word other than add subtracts: "changeMoney sub,50" calls
                     // addGold(-50).
                     boolean isAdd = arr[FLAG_OFF].equals("add");
                     int amount = parseInt(arr[FLAG_ON]);
                     GameScreen.addGold(isAdd ? amount : -amount);
                 } else if (keyword.equals("random")) {
                 	/* random 变量,最小值,最大值: 随机数存入变量 */
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     // For "random event[2],1,6" a value from 1 to 5 is written to flags[2]; the
                     // number goes to setVariable as text and is evaluated again there.
                     int result = randomBetween(parseInt(arr[FLAG_ON]), parseInt(arr[2]));
                     setVariable(arr[FLAG_OFF], new StringBuffer().append(result).append("").toString());
                 } else if (keyword.equals("aside")) {
                 	/*aside <str ac>*/
                     int cmdEnd = vector[FLAG_OFF].indexOf(" ");
                     // aside keeps all text after the first space, expands its tags and wraps it
                     // with MainCanvas.wrapText at 8 before showing it.
                     String rawContent = vector[FLAG_OFF].substring(cmdEnd, vector[FLAG_OFF].length()).trim();
                     String[] debugStr = MainCanvas.wrapText(expandTemplate(rawContent), 8);
                     MainCanvas.showMessage(debugStr);
                 } else if (keyword.equals("changeSpeed")) {
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     npcIndex = parseInt(arr[FLAG_OFF]);
                     int speed = parseInt(arr[FLAG_ON]);
                     GameScreen.npcs[npcIndex].setSpeedLevel(speed);
                 } else if (keyword.equals("changeFrequency")) {
                     // changeSpeed and changeFrequency both end in setSpeedLevel with the second
                     // field.
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     npcIndex = parseInt(arr[FLAG_OFF]);
                     int speed = parseInt(arr[FLAG_ON]);
                     GameScreen.npcs[npcIndex].setSpeedLevel(speed);
                 } else if (keyword.equals("buyEquip")) {
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     // Shop stock is given as byte ids; the canvas then switches to scene 36 with
                     // the cursor on the first row. buyItem does the same with scene 38.
                     byte[] items = new byte[arr.length];
                     for (int i = FLAG_OFF; i < arr.length; i += FLAG_ON) {
                         items[i] = (byte) parseInt(arr[i]);
                     }
                     MainCanvas.instance.setEquipShopStock(items);
                     MainCanvas.setScene((byte) 36);
                     MainCanvas.instance.cursorIndex = FLAG_OFF;
                     clearNpcWait();
                 } else if (keyword.equals("buyItem")) {
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     byte[] items = new byte[arr.length];
                     for (int i = FLAG_OFF; i < items.length; i += FLAG_ON) {
                         items[i] = (byte) parseInt(arr[i]);
                     }
                     MainCanvas.instance.setItemShopStock(items);
                     MainCanvas.setScene((byte) 38);
                     MainCanvas.instance.cursorIndex = FLAG_OFF;
                     clearNpcWait();
                 } else if (keyword.equals("sellItem")) {
                     MainCanvas.setScene((byte) 34);
                     MainCanvas.instance.cursorIndex = FLAG_OFF;
                     clearNpcWait();
                 } else if (keyword.equals("rest")) {
                 } else if (keyword.equals("save")) {
                     MainCanvas.setScene((byte) 11);
                 } else if (keyword.equals("action")) {
                 } else if (keyword.equals("changeLevel")) {
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     int playerIndex = parseInt(arr[FLAG_OFF]);
                     int level = parseInt(arr[FLAG_ON]);
                     GameScreen.fighters[playerIndex].level = (byte) level;
                 } else if (keyword.equals("changeBGM")) {
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     int bgmId = parseInt(arr[FLAG_OFF]);
                     // A play type of 0 stops the music and ignores the id; any other value goes
                     // to Scene.playBgm with the id.
                     int playType = parseInt(arr[FLAG_ON]);
                     if (playType == 0) {
                         Scene.stopBgm();
                     } else {
                         Scene.playBgm(bgmId, playType);
                     }
                 } else if (keyword.equals("randomEquip")) {
                 } else if (keyword.equals("randomItem")) {
                 } else if (keyword.equals("chargePoint")) {
                     parseInt(split(vector[FLAG_OFF], " ")[FLAG_ON]);
                     PayPrompt currentShop = MainCanvas.shop;
                     // Opens shop item 10 only when PayPrompt.hasRemaining accepts the index
                     // MainCanvas.shop gives for type 10.
                     if (PayPrompt.hasRemaining(MainCanvas.shop.indexOfType(10))) {
                         MainCanvas.openShopItem(10);
                     }
                 } else if (keyword.equals("showGame")) {
                     GameScreen.running = parseBoolean(split(vector[FLAG_OFF], " ")[FLAG_ON]);
                 } else if (keyword.equals("screenFlash")) {
                     GameScreen.heroActive = parseBoolean(split(vector[FLAG_OFF], " ")[FLAG_ON]);
                 } else if (keyword.equals("setStatus")) {
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     npcIndex = parseInt(arr[FLAG_OFF]);
                     byte status = (byte) parseInt(arr[FLAG_ON]);
                     GameScreen.npcs[npcIndex].setState(status);
                 } else if (keyword.equals("stopBomb")) {
                     GameScreen.frozen = parseBoolean(split(vector[FLAG_OFF], " ")[FLAG_ON]);
                 } else if (keyword.equals("setPricePro")) {
                     MainCanvas.pricePercent = parseInt(split(vector[FLAG_OFF], " ")[FLAG_ON]);
                 } else if (keyword.equals("screenWhite")) {
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     // screenWhite time,kind: kind 0 picks the first color constant and any other
                     // value picks the second.
                     GameScreen.startFlash(parseInt(arr[FLAG_OFF]), parseInt(arr[FLAG_ON]) == 0 ? 16777215 : 16711680);
                 } else if (keyword.equals("setDecorationsStatus")) {
                     String[] arr = split(split(vector[FLAG_OFF], " ")[FLAG_ON], ",");
                     int decorationIndex = parseInt(arr[FLAG_OFF]);
                     byte status = (byte) parseInt(arr[FLAG_ON]);
                     // Skipped while MapScreen.overlays is null; otherwise slot 3 of the chosen
                     // overlay row takes the status byte.
                     if (MapScreen.overlays != null) {
                         MapScreen.overlays[decorationIndex][3] = status;
                     }
                 } else if (keyword.equals("screenShake")) {
                     int shakeDuration = parseInt(split(vector[FLAG_OFF], " ")[FLAG_ON]);
                     // The same number feeds both the shake timer and waitFrames.
                     GameScreen.shakeTimer = shakeDuration;
                     waitFrames = shakeDuration;
                 } else if (keyword.equals("stopBattle")) {
                     BattleController.battleOver = parseBoolean(split(vector[FLAG_OFF], " ")[FLAG_ON]);
                 } else if (keyword.equals("fullHp")) {
                     GameScreen.restoreFighters();
                 } else if (keyword.equals("gameOver")) {
                     GameScreen.startTransition();
                 } else if (keyword.equals("showEffect")) {
                     String[] arr = split(split(vector[0], " ")[1], ",");
                     int effectType = parseInt(arr[FLAG_OFF]);
                     // x gains and y loses half of MapScreen.tileWidth; the fourth field is
                     // reduced to 0 or 1, and y + 40 is passed as the last argument.
                     int posX = parseInt(arr[FLAG_ON]) + MapScreen.tileWidth / 2;
                     int posY = parseInt(arr[2]) - MapScreen.tileWidth / 2;
                     EffectQueue.queueEffect(posX, posY, effectType, parseInt(arr[3]) == 0 ? 0 : 1, posY + 40);
                 } else if (keyword.equals("changeSword")) {
                     // Fighter 0's first equipment row is replaced with {1, 0, 5} unless its first
                     // byte is 1 and its third is 5 or 6; stats are recalculated in both cases.
                     if (GameScreen.fighters[FLAG_OFF].equipment[FLAG_OFF][FLAG_OFF] != FLAG_ON || GameScreen.fighters[FLAG_OFF].equipment[FLAG_OFF][2] != 5 && GameScreen.fighters[FLAG_OFF].equipment[FLAG_OFF][2] != 6) {
                         GameScreen.fighters[0].equipment[0] = new byte[]{1, 0, 5};
                     }
                     GameScreen.fighters[FLAG_OFF].recalcStats();
                 } else if (keyword.equals("shopMax")) {
                     MainCanvas.shopItemCount = (byte) parseInt(split(vector[FLAG_OFF], " ")[FLAG_ON]);
                 }
            }
            // Each branch that did not return above completes here at once, including keywords
            // with no branch, which then do nothing else.
            jumpTo(vector[2]);
        }
    }

    /**
     * Returns a value from min up to max - 1. For (1, 6), nextInt() >>> 1 is non-negative, % 5
     * gives 0 to 4, and adding 1 gives 1 to 5. Reversed arguments are swapped first, and equal
     * ones return min.
     */
    public static int randomBetween(int min, int max) {
        if (min == max) {
            return min;
        }
        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        return (GameScreen.random.nextInt() >>> 1) % (max - min) + min;
    }

    /**
     * If the current NPC is in state -2, puts it in state -1 and rewinds its animation frame; the
     * menu, dialog, camera and ctrl commands call this.
     */
    public static void clearNpcWait() {
        if (GameScreen.npcs[GameScreen.currentNpcIndex].currentState == -2) {
            GameScreen.npcs[GameScreen.currentNpcIndex].setState(-1);
            GameScreen.npcs[GameScreen.currentNpcIndex].animFrame = 0;
        }
    }

    /**
     * Only records the destination; nothing moves until restoreState runs.
     */
    public static void saveState(int x, int y, int mapId, int direction, boolean keyOk) {
        savedX = x;
        savedY = y;
        savedMapId = mapId;
        savedDirection = direction;
        hasSaved = true;
        savedKeyOk = keyOk;
    }

    /**
     * Hands the stored spawn to GameScreen and requests the stored map; hasSaved is left as it is.
     */
    public static void restoreState() {
        GameScreen.setPendingSpawn(savedX, savedY, savedDirection, savedKeyOk);
        GameScreen.requestScene(savedMapId);
    }

    /**
     * Sets the battle result to 1 and raises battleBroken, which the next complete command clears.
     */
    public static void breakBattle() {
        battleBroken = true;
        BattleController.result = 1;
    }

    /**
     * Splits on each occurrence of sep, trims each piece and drops empty pieces. "a, b,,c" with
     * "," gives {a, b, c}, and an empty string gives an empty array.
     */
    public static String[] splitTrimmed(String str, String sep) {
        Vector tokens = new Vector();
        int index = FLAG_OFF;
        boolean result = FLAG_OFF != 0;
        while (!result) {
            String token;
            int t = str.indexOf(sep, index);
            int end2;
            if (t == -1) {
                t = str.length();
                result = FLAG_ON != 0;
            }
            // A '\r' just before a separator or the string end is cut before trimming.
            if (t <= 0 || str.charAt(t - 1) != '\r') {
                end2 = t;
            } else {
                end2 = t - 1;
            }
            token = str.substring(index, end2).trim();
            if (!token.equals("")) {
                tokens.addElement(token);
            }
            index = t + FLAG_ON;
        }
        String[] arr = new String[tokens.size()];
        tokens.copyInto(arr);
        str = null;
        return arr;
    }

    /**
     * Text up to the first space, or the whole line when there is none: "move 0,3,1" gives "move"
     * and "endIf" gives "endIf".
     */
    private String firstToken(String region) {
        String famName;
        if (region.indexOf(' ') != -1) {
            famName = region.substring(FLAG_OFF, region.indexOf(' '));
        } else {
            famName = region.substring(FLAG_OFF, region.length());
        }
        return famName;
    }

    /**
     * Despite the parameter name, the separator is matched literally through indexOf, not as a
     * pattern.
     */
    public static String[] split(String tar, String regex) {
        return splitTrimmed(tar, regex);
    }

    /**
     * Goes through parseIntValue, so variable names and array references are accepted as well as
     * numbers.
     */
    public static int parseInt(String data) {
        return parseIntValue(data);
    }
    /**
     * Plain numeric parse; any other text throws NumberFormatException.
     */
    public static short parseShort(String data) {
        return Short.parseShort(data);
    }
    /**
     * Returns 0 on an exact match and 1 otherwise, so callers test for 0.
     */
    private int compareStrings(String sectionCode, String cmdStr) {
        return sectionCode.equals(cmdStr) ? FLAG_OFF : FLAG_ON;
    }

    /**
     * Text from the first space, which is kept, to the first '\r' or the end. For "if event[3]=1"
     * this is " event[3]=1", which callers pass through stripSpaces.
     */
    private String restOfLine(String input) {
        int beginIndex = input.indexOf(' ');
        int endIndex = input.indexOf('\r');
        if (endIndex == -1) {
            endIndex = input.length();
        }
        return input.substring(beginIndex, endIndex);
    }

    /**
     * Finds the first '&' or '@' outside parentheses, skipping position 0. Splitting at the
     * leftmost one groups operators to the right with no precedence, so "a&b@c" means a && (b ||
     * c).
     */
    private static int findLogicalOp(String expr) {
        int nestLevel = FLAG_OFF;
        for (int pos = FLAG_OFF; pos < expr.length(); pos += FLAG_ON) {
            char c = expr.charAt(pos);
            if (c == '(') {
                nestLevel += FLAG_ON;
            } else if (c == ')') {
                nestLevel--;
            }
            if (pos > 0 && nestLevel == 0 && (c == '&' || c == '@')) {/* & 为与, @ 为或 */
                return pos;
            }
        }
        return -1;
    }

    /**
     * Splits at the last of the single-character operators < = > ~ and compares both sides as
     * integers through parseInt, so "event[3]=1" tests flags[3] == 1. Without an operator the text
     * is read as a boolean word.
     */
    private static boolean evaluateComparison(String condition) {
        char ch;
        int opPos = -1;
        for (int pos = FLAG_OFF; pos < condition.length(); pos += FLAG_ON) {
            ch = condition.charAt(pos);
            if (ch == '>' || ch == '<' || ch == '=' || ch == '~') {
                opPos = pos;
            }
        }
        if (opPos == -1) {
            // For "!KEY_OK" the first character is dropped and the parseBoolean result is
            // inverted.
            return condition.indexOf('!') != -1 ? !parseBoolean(condition.substring(1, condition.length())) : parseBoolean(condition);
        } else {
            String leftStr = condition.substring(FLAG_OFF, opPos);
            String rightStr = condition.substring(opPos + FLAG_ON, condition.length());
            boolean result = FLAG_OFF != 0;
            switch (condition.charAt(opPos)) {
                case '<':/*<*/
                    result = parseInt(leftStr) < parseInt(rightStr);
                    break;
                case '=':/*=*/
                    result = parseInt(leftStr) == parseInt(rightStr);
                    break;
                case '>':/*>*/
                    result = parseInt(leftStr) > parseInt(rightStr);
                    break;
                case '~':/* ~ 为不等于 */
                    result = parseInt(leftStr) != parseInt(rightStr);
                    break;
            }
            return result;
        }
    }

    /**
     * Side result of stripNot kept in a shared static; evaluateCondition copies it to a local
     * before any recursive call resets it.
     */
    private static boolean negated = FLAG_OFF != 0;/*非*/
    /** 去掉前导的 '!' 和最外层括号, 奇数个 '!' 时置 negated。 */
    private static String stripNot(String input, int beginIndex, int endIndex) {
        // Leading '!' characters are counted only while they run on from the start.
        String s = input.substring(beginIndex, endIndex);
        int nestLevel = FLAG_OFF;
        negated = FLAG_OFF != 0;/*非*/
        int notCount = FLAG_OFF;
        for (int k = FLAG_OFF; k < s.length() && s.charAt(k) == '!' && k == notCount; k += FLAG_ON) {
            notCount += FLAG_ON;
        }
        if (s.charAt(notCount) == '(') {
            nestLevel += FLAG_ON;
            for (int i = notCount + FLAG_ON; i < s.length(); i += FLAG_ON) {
                char c = s.charAt(i);
                if (c == '(') {
                    nestLevel += FLAG_ON;
                } else if (c == ')') {
                    nestLevel--;
                }
                // A ')' that brings the depth back to zero before the last character means the
                // parentheses are not outermost, as in "(a)&(b)"; the text is returned unchanged
                // and negated stays false.
                if (nestLevel == 0 && i < s.length() - FLAG_ON) {
                    return s;
                }
            }
            // An odd count keeps the parentheses and reports the negation, so "!(a&b)" gives
            // "(a&b)" with negated true. An even count drops both the marks and the parentheses,
            // so "!!(x=1)" gives "x=1".
            negated = notCount % 2 != 0;/*非*/
            if (negated) {
                return s.substring(notCount, s.length());
            }
            return s.substring(notCount + FLAG_ON, s.length() - FLAG_ON);
        }
        return s;
    }

    /**
     * Synchronized on the class because stripNot reports through the static negated field, which
     * concurrent calls would otherwise overwrite for each other.
     */
    public static synchronized boolean evaluateCondition(String expr) {
        boolean matched = FLAG_OFF != 0;
        String stringRemove = stripNot(expr, 0, expr.length());
        // Read at once: the recursive calls below run stripNot again and reset the shared flag.
        boolean negatedExpression = negated;
        int adderPos = findLogicalOp(stringRemove);
        if (adderPos == -1) {
            boolean isComposite = FLAG_OFF != 0;
            for (int i = FLAG_OFF; i < stringRemove.length(); i += FLAG_ON) {
                char c = stringRemove.charAt(i);
                // No top-level operator but a '(' or an inner operator means another layer of
                // parentheses remains, so the text is evaluated again to peel it.
                if (c == '&' || c == '@' || c == '(') {
                    isComposite = FLAG_ON != 0;
                    break;
                }
            }
            if (isComposite) {
                if (negatedExpression) {/*递归*/
                    return !evaluateCondition(stringRemove);
                }
                return evaluateCondition(stringRemove);/*递归*/
            } else if (negatedExpression) {
                return !evaluateComparison(stringRemove);
            } else {
                return evaluateComparison(stringRemove);
            }
        } else {
            // Both sides are evaluated before combining, so the right side is evaluated even when
            // the left already decides the result. For "!a&b" the left part "!a" reaches
            // evaluateComparison as !parseBoolean("a").
            boolean left = evaluateCondition(stringRemove.substring(FLAG_OFF, adderPos));
            char op = stringRemove.charAt(adderPos);
            boolean right = evaluateCondition(stringRemove.substring(adderPos + FLAG_ON, stringRemove.length()));
            switch (op) {
                case '&':
                    matched = left && right;
                    break;
                case '@':
                    matched = left || right;
                    break;
            }
            return matched;
        }
    }

    /**
     * Side result of caret, shared the same way as negated; evaluateInt copies it straight after
     * the call.
     */
    private static boolean inverted = FLAG_OFF != 0;/*非*/
    /** 去掉前导的 '^' 和最外层括号, 有 '^' 时置 inverted。 */
    private static String caret(String input, int beginIndex, int endIndex) {
        String expr = input.substring(beginIndex, endIndex);
        int nestLevel = FLAG_OFF;
        inverted = FLAG_OFF != 0;/*非*/
        int negCount = FLAG_OFF;
        // Any number of leading '^' sets inverted once, so "^5" and "^^5" both evaluate to -5.
        for (int pos = FLAG_OFF;
        pos < expr.length() && expr.charAt(pos) == '^' && pos == negCount; pos += FLAG_ON) {
        	negCount += FLAG_ON;
            inverted = true;
        }
        if (expr.charAt(negCount) == '(') {
            nestLevel += FLAG_ON;
            for (int i = negCount + FLAG_ON; i < expr.length(); i += FLAG_ON) {
                char ch = expr.charAt(i);
                if (ch == '(') {
                    nestLevel += FLAG_ON;
                } else if (ch == ')') {
                    nestLevel--;
                }
                if (nestLevel == 0 && i < expr.length() - FLAG_ON) {
                    return expr;
                }
            }
            if (inverted) {
                return expr.substring(negCount, expr.length());
            }
            return expr.substring(negCount + FLAG_ON, expr.length() - FLAG_ON);
        } else if (inverted) {
            return expr.substring(negCount, expr.length());
        } else {
            return expr;
        }
    }

    /**
     * Finds the first + - * / or % outside parentheses. Position 0 is not skipped, so a leading
     * '-' splits off an empty left side, which is why negation uses '^'.
     */
    private static int findArithOp(String expr) {
        int nestLevel = FLAG_OFF;
        for (int pos = FLAG_OFF; pos < expr.length(); pos += FLAG_ON) {
            char ch = expr.charAt(pos);
            if (ch == '(') {
                nestLevel += FLAG_ON;
            } else if (ch == ')') {
                nestLevel--;
            }
            if (nestLevel == 0 && (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%')) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Integer version of evaluateCondition: splitting at the leftmost top-level operator gives no
     * precedence and right grouping. So "2*3+4" is 2*(3+4) = 14, "10-3-2" is 10-(3-2) = 9 and
     * "^(2+3)" is -5.
     */
    public static synchronized int evaluateInt(String expr) {
        int result = 0;
        String stripped = caret(expr, 0, expr.length());
        // Copied before the recursive calls below reset inverted.
        boolean isNegative = inverted;
        int opIndex = findArithOp(stripped);
        if (opIndex == -1) {
            boolean isComposite = false;
            for (int i = FLAG_OFF; i < stripped.length(); i += FLAG_ON) {
                char ch = stripped.charAt(i);
                if (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '^' || ch == '(') {
                    isComposite = true;
                    break;
                }
            }
            if (isComposite) {
                if (isNegative) {
                    return -evaluateInt(stripped);
                }
                return evaluateInt(stripped);
            } else if (isNegative) {
                return -parseIntValue(stripped);
            } else {
                return parseIntValue(stripped);
            }
        } else {
            int leftValue = evaluateInt(stripped.substring(FLAG_OFF, opIndex));
            char opChar = stripped.charAt(opIndex);
            int rightValue = evaluateInt(stripped.substring(opIndex + FLAG_ON, stripped.length()));
            switch (opChar) {
                case '%':
                    result = leftValue % rightValue;
                    break;
                case '*':
                    result = leftValue * rightValue;
                    break;
                case '+':
                    result = leftValue + rightValue;
                    break;
                case '-':
                    result = leftValue - rightValue;
                    break;
                case '/':
                    result = leftValue / rightValue;
                    break;
            }
            return result;
        }
    }

    /**
     * Knows true, false, KEY_OK (MainCanvas.confirmPressed) and isWin, which is always true; any
     * other text, numbers included, gives false.
     */
    private static boolean parseBoolean(String expr) {
        String trimmed = expr.trim();
        if (trimmed.equals("true")) {
            return FLAG_ON != 0;
        }
        if (trimmed.equals("false")) {
            return FLAG_OFF != 0;
        }
        if (trimmed.equals("KEY_OK")) {
            return MainCanvas.confirmPressed;
        }
        if (trimmed.equals("isWin")) {
            return FLAG_ON != 0;
        }
        return FLAG_OFF != 0;
    }

    /**
     * Only the name ac is known and returns "str1"; any other name returns an error text.
     */
    private static String resolveString(String variableExpr) {
        if (variableExpr.trim().equals("ac")) {
            return "str1";
        }
        return "!!!error string!!!";
    }

    /**
     * For "event[3]" returns {"event", "3"}, and null when there is no '['; the index text ends at
     * the first ']'.
     */
    public static String[] splitArrayRef(String input) {
        int openBracketIdx = input.indexOf("[");
        if (openBracketIdx == -1) {
            return null;
        }
        
        String base = input.substring(FLAG_OFF, openBracketIdx);
        int closeBracketIdx = input.indexOf("]");
        String indexStr = input.substring(openBracketIdx + FLAG_ON, closeBracketIdx);
        String[] result = new String[2];
        result[FLAG_OFF] = base;
        result[FLAG_ON] = indexStr;
        return result;/*返回长度为2的数组，第一个是变量名，第二个是下标字符串。*/
    }

    /**
     * Readable arrays are event (SceneLoader.flags), hp (the fighter's hp) and point (1 for any
     * index). The index goes through parseInt, so it may be a named value. Unknown names print a
     * message and yield Integer.MAX_VALUE.
     */
    private static int getArrayValue(String[] arrayRef) {
        String s = arrayRef[FLAG_OFF];
        int index = parseInt(arrayRef[FLAG_ON]);
        if (s.equals("event")) {
            return SceneLoader.flags[index];
        }
        if (s.equals("hp")) {
            return GameScreen.fighters[index].hp;
        }
        if (s.equals("point")) {
            return 1;
        }
        System.out.println(new StringBuffer().append("get array value error !!!   ").append(s).toString());
        return Integer.MAX_VALUE;
    }
    
    /**
     * Only event is writable, with the value narrowed to short; any other name only prints a
     * message.
     */
    private void setArrayValue(String[] arrayRef, int newValue) {
        String s = arrayRef[FLAG_OFF];
        int index = parseInt(arrayRef[FLAG_ON]);
        if (s.equals("event")) {
        	SceneLoader.flags[index] = (short) newValue;
        } else {
            System.out.println(new StringBuffer().append("set array value error !!!    ").append(s).toString());
        }
    }

    /**
     * Tries a plain integer first; on failure it checks, in order, an array reference and then the
     * names choice, turn, battleResult, money, temp and isRest. Unknown text prints a message and
     * yields Integer.MAX_VALUE.
     */
    private static int parseIntValue(String expr) {
    	String trimmed;
        trimmed = expr.trim();
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            String[] arrayRef = splitArrayRef(trimmed);
            if (arrayRef != null) {
                return getArrayValue(arrayRef);
            }
            if (trimmed.equals("choice")) {
                return MainCanvas.settingsCursor;
            }
            if (trimmed.equals("turn")) {
                return BattleController.turnCount;
            }
            if (trimmed.equals("battleResult")) {
                return BattleController.result;
            }
            if (trimmed.equals("money")) {
                return GameScreen.gold;
            }
            if (trimmed.equals("temp")) {
                return SceneLoader.currentScene;
            }
            if (trimmed.equals("isRest")) {
                return SceneLoader.sceneLoadCount;
            }
            System.out.println(new StringBuffer().append("get int value error !!!   :  ").append(trimmed).toString());
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The expression is evaluated before the target is examined. Array targets go through
     * setArrayValue and temp sets SceneLoader.currentScene; the names cd, ef, gh, ij, kl and any
     * other name change nothing.
     */
    private void setVariable(String leftVar, String rightExpr) {
        String[] arrayRef = splitArrayRef(leftVar);
        int value = evaluateInt(rightExpr);
        if (arrayRef != null) {
            setArrayValue(arrayRef, value);
            return;
        } else if (leftVar.equals("temp")) {
            SceneLoader.currentScene = evaluateInt(rightExpr);
            return;
        } else if (leftVar.equals("cd") || leftVar.equals("ef") || 
        		leftVar.equals("gh") || leftVar.equals("ij") || leftVar.equals("kl")) {
            return;
        }else {
            return;
        }
    }

    /**
     * Copies text outside angle brackets and replaces each tag, so "Gold <int money>!" becomes
     * "Gold ", then GameScreen.gold, then "!". A <str ...> tag goes through resolveString, and a
     * tag with any other first word is dropped.
     */
    public static String expandTemplate(String in) {
        StringBuffer output = new StringBuffer();
        // True while outside a tag: '<' starts collecting tag text and '>' ends and resolves it.
        boolean depth = FLAG_ON != 0;
        StringBuffer tagContent = new StringBuffer();
        for (int pos = FLAG_OFF; pos < in.length(); pos += FLAG_ON) {/* <int 变量> 和 <str 变量> 替换为对应的值 */
            char ch = in.charAt(pos);
            if (ch == '<') {
                depth = FLAG_OFF != 0;
                continue;
            } else if (ch == '>') {
                depth = FLAG_ON != 0;
                String[] tagParts = split(tagContent.toString(), " ");
                if (tagParts[FLAG_OFF].equals("int")) {
                    output.append(parseIntValue(tagParts[FLAG_ON]));
                } else if (tagParts[FLAG_OFF].equals("str")) {
                    output.append(resolveString(tagParts[FLAG_ON]));
                }
                tagContent = new StringBuffer();
                continue;
            } else if (depth) {
                output.append(ch);
                continue;
            } else {
                tagContent.append(ch);
            }
        }
        return output.toString();
    }
}
