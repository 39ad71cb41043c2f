/*
 * Loads a scene text resource from /scene/<id>.txt and cuts it into a scene block, npc blocks and
 * event blocks, keeping the results in static fields. Events become EventScript instances, sorted
 * by their type line into common, battle and init scripts. updateCommonEvents and
 * updateBattleEvents advance those scripts and share EventScript.waitFrames as one pause counter.
 * flags and scriptVarPositions hold game state that clearFlags zeroes; NpcActor reads
 * scriptVarPositions and scriptEnabled. Battle events advance only after setNpcIds has supplied a
 * non-null list.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * 此类用于从场景文本文件加载游戏场景。
 * 场景文件包含：
 * - 场景布局和配置
 * - NPC（非玩家角色）定义
 * - 事件脚本（常规、战斗、初始化）
 * 场景文件格式（.txt）：
 * 
 * scene ... endScene
 * npc ... endNpc (多个)
 * event ... endEvent (多个)
 */
public final class SceneLoader {
    
    // 常量
    static final int MAX_FLAGS = 250;    // 最大标志数量
    
    // 游戏状态
    static short[] flags = new short[MAX_FLAGS];     // 游戏标志位数组
    /**
     * NpcActor treats a row with x and y both 0 as holding no saved position.
     */
    static short[][] scriptVarPositions = new short[10][3];  // 脚本变量位置 [id][x,y,dir]
    static int currentScene;
    static int sceneLoadCount;
    
    // 场景数据
    static String[] sceneLines;             // 场景配置数据
    static String[][] npcLines;           // NPC配置数据数组
    
    // 事件脚本
    static EventScript[] commonEvents;              // 常规事件脚本
    static EventScript[] battleEvents;            // 战斗事件脚本
    static EventScript initEvent;            // 初始化事件脚本
    
    // 系统状态
    static boolean scriptEnabled = true;         // 脚本执行启用标志
    
    /**
     * 清除游戏标志和脚本变量。
     */
    public static void clearFlags() {
        // 清除所有游戏标志
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        
        // 清除脚本变量位置
        for (int i = 0; i < scriptVarPositions.length; i++) {
            for (int j = 0; j < scriptVarPositions[i].length; j++) {
                scriptVarPositions[i][j] = 0;
            }
        }
    }
    
    /**
     * 从Vector中加载NPC定义。
     * @param npcData NPC Vector
     */
    private static void loadNpcs(Vector npcData) {
        // An empty list returns early, leaving npcLines from the previous scene in place.
        if (npcData.size() == 0) {
            // 未定义NPC
            System.out.println("nothing npc!!!");
            return;
        }

        npcLines = new String[npcData.size()][];
        for (int i = 0; i < npcData.size(); i++) {
            String npcBlock = (String) npcData.elementAt(i);
            npcLines[i] = EventScript.splitTrimmed(npcBlock, "\n");
        }
    }
    
    /**
     * 更新并执行常规游戏事件脚本。
     * 若有事件处于执行中则只更新该事件，否则更新全部事件。
     */
    public static void updateCommonEvents() {
        // A pending wait uses up this call and no event runs; updateBattleEvents decrements the
        // same counter.
        if (EventScript.waitFrames > 0) {
            EventScript.waitFrames--;
            return;
        }
        int runningIndex = -1;
        // The first script whose finished flag is set is updated alone; if none is set, every
        // script is updated in array order.
        for (int i = 0; i < commonEvents.length; i++) {
            if (commonEvents[i].finished) {
                runningIndex = i;
                break;
            }
        }
        if (runningIndex == -1) {
            for (int i = 0; i < commonEvents.length; i++) {
                commonEvents[i].update();
            }
        } else {
            commonEvents[runningIndex].update();
        }
    }
    
    /**
     * 检查初始化事件是否完成。
     * @return 如果初始化事件已完成则返回true
     */
    public static boolean isInitEventDone() {
        // A scene without an init event counts as done.
        return initEvent == null ? true : initEvent.isFinished();
    }
    
    /**
     * 更新并执行已启用的战斗事件脚本。
     */
    public static void updateBattleEvents() {
        if (EventScript.waitFrames > 0) {
            EventScript.waitFrames--;
            return;
        }
        // A battle script advances only when both arrays exist and its index appears in npcIds.
        if (battleEvents != null && npcIds != null) {
            for (int i = 0; i < battleEvents.length; i++) {
                if (isNpcId(i)) {
                    battleEvents[i].advance();
                }
            }
        }
    }
    
    public static boolean isNpcId(int eventId) {
        for (int i = 0; i < npcIds.length; i++) {
            if (eventId == npcIds[i]) {
                return true;
            }
        }
        return false;
    }
    
    public static int[] npcIds;
    
    /**
     * 设置启用的战斗事件索引。
     * @param ids 索引数组
     */
    public static void setNpcIds(String[] ids) {
        // Passing null stops all battle events from advancing.
        if (ids == null) {
            npcIds = null;
            return;
        }
        npcIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            npcIds[i] = EventScript.parseInt(ids[i]);
        }
    }
    
    /**
     * 从场景文件加载场景。
     * 解析：
     * - 场景配置
     * - NPC定义
     * - 事件脚本
     * @param sceneId 场景编号
     */
    public static void loadScene(int sceneId) {
        scriptEnabled = true;
        String scenePath = null;
        try {
            scenePath = "/scene/" + sceneId + ".txt";
            String fileContent = readResourceText(scenePath);
            initEvent = null;
            // npcStart 为各段共用的搜索位置
            int npcStart = 0;
            int sceneStart = 0;
            // 提取场景数据
            sceneStart = fileContent.indexOf("scene");
            if (sceneStart != -1) {
                npcStart = fileContent.indexOf("endScene", sceneStart);
                sceneLines = EventScript.splitTrimmed(fileContent.substring(sceneStart, npcStart), "\n");
            }
            
            // 提取NPC定义
            Vector npcList = new Vector();
            int npcBegin;
            // The loop stops once either marker is missing. The text is searched for "npc" as a
            // plain substring, anywhere after the cursor.
            while ((npcBegin = fileContent.indexOf("npc", npcStart)) != -1
                    && (npcStart = fileContent.indexOf("endNpc", npcBegin)) != -1) {
                String npcBlock = fileContent.substring(npcBegin, npcStart);
                npcList.addElement(npcBlock);
            }
            loadNpcs(npcList);
            
            // 提取事件脚本数据
            int eventStart;
            Vector commonEventList = new Vector();
            Vector battleEventList = new Vector();
            while ((eventStart = fileContent.indexOf("event", npcStart)) != -1
                    && (npcStart = fileContent.indexOf("endEvent", eventStart)) != -1) {
                String eventBlock = fileContent.substring(eventStart, npcStart);
                String[] eventLines = EventScript.splitTrimmed(eventBlock, "\n");
                
                // 获取事件类型
                for (int i = 0; i < eventLines.length; i++) {
                    String[] parts = EventScript.splitTrimmed(eventLines[i], " ");
                    if (parts[0].equals("type")) {
                        if (parts[1].equals("commonEvent")) {
                            // 解析为常规事件
                            commonEventList.addElement(
                                    new EventScript(eventLines));
                            break;
                        } else if (parts[1].equals("battleEvent")) {
                            // 解析为战斗事件
                            battleEventList.addElement(
                                    new EventScript(eventLines));
                            break;
                        } else if (parts[1].equals("initEvent")) {
                            // 解析为初始化事件
                            initEvent = new EventScript(eventLines);
                        }
                        break;
                    }
                }
            }
            
            // 构建常规事件数组
            commonEvents = null;
            // commonEvents is always rebuilt, possibly empty, while battleEvents stays null when
            // there are none, which updateBattleEvents checks.
            commonEvents = new EventScript[commonEventList.size()];
            commonEventList.copyInto(commonEvents);
            commonEventList.removeAllElements();
            
            // 构建战斗事件数组
            battleEvents = null;
            if (battleEventList.size() > 0) {
                battleEvents = new EventScript[battleEventList.size()];
                battleEventList.copyInto(battleEvents);
                battleEventList.removeAllElements();
            }
            System.out.println("load complete");
        } catch (Exception e) {
            System.out.println("loadScript error!!!!!!!!!!!!!!!!");
            e.printStackTrace();
        }
    }
    
    /**
     * 将资源文件的全部内容读取到字符串中。
     * 适用于配置/脚本文件。
     * @param resourcePath 资源路径
     * @return 文件内容作为字符串
     */
    static String readResourceText(String resourcePath) {
        // 通过类路径读取资源
        InputStream in = "".getClass().getResourceAsStream(resourcePath);
        
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);
        byte[] tempBuffer = new byte[1024 * 2];
        int n;
        String result = null;
        try {
            // The whole stream is read in 2 KB chunks and decoded as UTF-8. A missing resource
            // gives a null stream, so read throws inside the try and the method returns null.
            while ((n = in.read(tempBuffer)) > 0) {
                dataOut.write(tempBuffer, 0, n);
            }
            result = new String(buffer.toByteArray(), "UTF-8");
            in.close();
            dataOut.close();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
