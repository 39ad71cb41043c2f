/**
 * 技能效果类
 * 提供技能效果的描述文本
 */
public final class SkillEffectText {

    GameScreen game;
    
    byte category;
    byte iconIndex;
    short magicAttack;

    String name;
    String title;
    String description;
    
    byte effectValue;
    short damage;
    short defense;
    short magicDefense;
    byte extraEffectType;

    byte extraEffectValue;
    short price;
    short attack;
    byte slotType;
    byte requiredLevel;
    byte effectType;

    /**
     * 技能效果类型常量
     */
    public static final byte EFFECT_MAX_HP_UP = 1; // 精上限提升
    public static final byte EFFECT_MAX_MP_UP = 2; // 神上限提升
    public static final byte EFFECT_CRIT_UP = 3; // 爆击率提升
    public static final byte EFFECT_DODGE_UP = 4; // 闪避率提升
    public static final byte EFFECT_DAMAGE_ABSORB = 5; // 普通伤害吸收
    public static final byte EFFECT_SPELL_ABSORB = 6; // 仙术伤害吸收
    public static final byte EFFECT_NONE = 0; // 无效果

    /**
     * These reuse the numbers 1 to 6 from the group above, and describeEffect returns the first
     * group's texts for 1 to 6.
     */
    public static final byte EFFECT_NORMAL_DAMAGE_UP = 1;
    public static final byte EFFECT_SPELL_DAMAGE_UP = 2;
    public static final byte EFFECT_CRIT_DAMAGE = 3;

    public static final byte EFFECT_NORMAL_DAMAGE_DRAIN = 4;
    public static final byte EFFECT_SPELL_DAMAGE_DRAIN = 5;
    public static final byte EFFECT_CRIT_BONUS = 6;

    /**
     * describeEffect maps 7 to the normal-damage text, 8 to the spell-damage text and 9 to the
     * text about faster rage build-up.
     */
    public static final byte EFFECT_SPEED_UP = 7;
    public static final byte EFFECT_POISON_RESIST = 8;
    public static final byte EFFECT_CONFUSE_RESIST = 9;

    /**
     * The text for this effect carries a fixed 30% and does not use value.
     */
    public static final byte EFFECT_COMBO = 10;

    public static final byte EFFECT_POISON_IMMUNE = 11;
    public static final byte EFFECT_STUN_IMMUNE = 12;
    public static final byte EFFECT_SLEEP_IMMUNE = 13;
    public static final byte EFFECT_SURE_ESCAPE = 14;

    boolean isActive;
    
    /**
     * Only game is stored; every other field keeps its Java default of 0, null or false.
     */
    public SkillEffectText(GameScreen game) {
        this.game = game;
    }
    
    /**
     * 获取效果描述文本
     */
    public static String describeEffect(int effectType, int value) {
        // Text is picked by number alone, and value is ignored from 9 upward. Example:
        // describeEffect(3, 15) gives "爆击+15%".
        switch (effectType) {
            // Types 1 and 2 print the bare value, while 3 to 8 append a percent sign. Example:
            // describeEffect(1, 50) gives "精上限+50".
            case EFFECT_MAX_HP_UP:
                return "精上限+" + value;
            case EFFECT_MAX_MP_UP:
                return "神上限+" + value;
            case EFFECT_CRIT_UP:
                return "爆击+" + value + "%";
            case EFFECT_DODGE_UP:
                return "躲避+" + value + "%";
            case EFFECT_DAMAGE_ABSORB:
                return "普通伤害吸收" + value + "%";
            case EFFECT_SPELL_ABSORB:
                return "仙术伤害吸收" + value + "%";
            case 7:
                return "普通伤害+" + value + "%";
            case 8:
                return "仙术伤害+" + value + "%";
            case 9:
                return "加快怒积攒速度";
            case EFFECT_COMBO:
                return "30%几率连击";
            case EFFECT_POISON_IMMUNE:
                return "毒免疫";
            case EFFECT_STUN_IMMUNE:
                return "昏迷免疫";
            case EFFECT_SLEEP_IMMUNE:
                return "睡眠免疫";
            case EFFECT_SURE_ESCAPE:
                return "逃跑100%成功";

            // This covers 0 (EFFECT_NONE), negative numbers and anything above 14. For example,
            // describeEffect(0, 5) gives the empty string.
            default:
                return "";
        }
    }
    
}
