/*
 * Holds the game's fixed data as static fields: title, help and about text, menu labels, messages,
 * and shop, potion, equipment and magic tables. The tables are parallel arrays read by a shared
 * index, so an entry changed in one table must change in the others. The only shared state is
 * pakFile, which getStoredImage reads, so it must be assigned before that call. loadImage reads an
 * image by resource path instead and returns null when that fails.
 */
import javax.microedition.lcdui.Image;

public class GameData
{
    // ========== 图片资源包 ==========
    public static PakFile pakFile;

    public static int seedValue = 60475;

    /**
     * Not final, so other code may reassign it. 24 is also the frame width and height Hero falls
     * back to when its WI or HE keys are missing.
     */
    public static int cellSize = 24;

    // ========== 游戏基本信息 ==========
    static final String gameName = "Memory Shadow";
    static final String version = "1.0";
    static final String copyright = "(C)示例工作室";

    /**
     * Two literals are joined with +. The \n breaks and leading spaces set the layout line by
     * line, and the second part lists the keys for moving, confirming and cancelling.
     */
    static final String introText = "    - 新月降魔录 -\n\n       美丽的小村庄，失忆的女主角安妮带着自己的勇敢和善良，踏上了寻找身世的路，揭开新月女神石化之谜..."
            + "\n\n- 场景下载说明\n\n   - 按键说明 -\n\n移动：\n   方向键或2,4,6,8\n\n确定：\n   左功能键或5\n\n取消及游戏菜单：\n   右功能键\n";

    static final String aboutText = "    - 新月降魔录 -\n\n版本号：1.0.0\n\n000-00000000\n\n";

    // ========== 通用文本 ==========
    static final String goldUnit = "金币";
    static final String gameSavedMsg = "游戏已保存";

    // ========== 主菜单项 ==========
    static final String[] mainMenuItems = { "新的历程", "旧的回忆", "游戏帮助",
            "关于游戏", "退出游戏" };

    // ========== 选项卡标签 ==========
    static final String[] gameMenuItems = { "状态", "物品", "装备", "魔法", "系统" };

    // ========== 状态标签 ==========
    static final String[] statusLabels = { "经验：", "金钱：", "生命：",
            "法力：", "武器：", "护具：", "攻/防：" };

    // ========== 保存菜单项 ==========
    static final String[] systemMenuItems = { "保存游戏", "继续上次", "音效：",
            "返回主菜单", "保存并退出" };

    // ========== 战斗菜单标签 ==========
    static final String[] battleMenuItems = { "攻", "物", "防", "撤" };

    // ========== 技能/魔法类型 ==========
    static final String[] attackMenuItems = { "攻击", "魔法" };

    // ========== 商店物品 ==========
    static final String[] itemEntries = { "小血瓶 - 30元", "大血瓶 - 80元",
            "小蓝瓶 - 30元", "大蓝瓶 - 80元", "万能药 - 400元" };

    /**
     * One entry per shop line, in the same order as itemEntries.
     */
    static final String[] potionShopNames = { "小血瓶1.0元6个", "大血瓶1.0元2个",
            "小蓝瓶1.0元6个", "大蓝瓶1.0元2个", "万能药1.0元2个" };

    // ========== 药品信息 ==========
    static final String[] itemNames = { "小血瓶", "大血瓶", "小蓝瓶", "大蓝瓶",
            "万能药" };

    /**
     * Not final, so it can change at runtime. Index i prices itemNames[i], and itemEntries
     * repeats these prices as text, e.g. index 4 is 400 in both.
     */
    static int[] itemPrices = { 30, 80, 30, 80, 400 };

    /**
     * Effect text for each potion, by the same index as itemNames.
     */
    static final String[] itemDescriptions = { "补300点生命值", "补1000点生命值",
            "补100点法力值", "补300点法力值", "全部补满" };

    /**
     * Holds the same five strings as itemDescriptions, by the same index as potionShopNames, e.g.
     * index 1 reads "补1000点生命值" for the second shop line.
     */
    static final String[] potionShopDescriptions = { "补300点生命值", "补1000点生命值",
            "补100点法力值", "补300点法力值", "全部补满" };

    // ========== 是/否 ==========
    static final String[] confirmOptions = { "是", "否" };

    // ========== 装备信息 ==========
    static final String[] equipNames = { "粗布袍", "索甲袍", "法师袍",
            "术士之袍", "天使之袍", "水晶杖", "恶魔之杖", "精灵之杖", "圣灵杖",
            "天赐之杖", "恐惧之袍", "勇士之袍", "重裝战袍", "冥想之袍",
            "众神之袍" };

    /**
     * equipNames, premiumEquipNames, equipPrices, equipDescriptions, equipAttack and equipDefense all hold
     * 15 entries for the same items by index.
     */
    static final String[] premiumEquipNames = { "粗布袍1个1.0元", "索甲袍1个1.0元",
            "法师袍1个1.0元", "术士之袍1个1.0元", "天使之袍1个1.0元",
            "水晶杖1个1.0元", "恶魔之杖1个1.0元", "精灵之杖1个1.0元",
            "圣灵杖1个1.0元", "天赐之杖1个1.0元", "恐惧之袍1个1.0元",
            "勇士之袍1个1.0元", "重裝战袍1个1.0元", "冥想之袍1个1.0元",
            "众神之袍1个1.0元" };

    /**
     * Prices by equipment index, e.g. index 9 (天赐之杖) costs 20000 and index 0 (粗布袍) costs 500.
     */
    static final int[] equipPrices = { 500, 1000, 2000, 3000, 4000, 3000, 5000,
            7000, 10000, 20000, 5000, 7000, 9000, 12000, 15000 };

    /**
     * The text repeats the bonus tables, e.g. index 5 reads "攻击力250" and equipAttack[5] is 250.
     */
    static final String[] equipDescriptions = { "防御力80", "防御力120", "防御力160",
            "防御力200", "防御力240", "攻击力250", "攻击力400", "攻击力600",
            "攻击力1000", "攻击力2000", "防御力280", "防御力400",
            "防御力580", "防御力800", "防御力1000" };

    /**
     * Only indices 5 to 9, the staffs, have a non-zero attack. At those indices equipDefense is 0,
     * and at every other index the reverse holds, so each item gives exactly one kind of bonus.
     */
    static final int[] equipAttack = { 0, 0, 0, 0, 0, 250, 400, 600, 1000,
            2000, 0, 0, 0, 0, 0 };

    /**
     * Matches the text in equipDescriptions, e.g. index 14 is 1000 and reads "防御力1000", and index
     * 10 is 280.
     */
    static final int[] equipDefense = { 80, 120, 160, 200, 240, 0, 0, 0,
            0, 0, 280, 400, 580, 800, 1000 };

    // ========== 魔法信息 ==========
    static final String[] magicNames = { "金魔法", "木魔法", "土魔法", "水魔法",
            "火魔法", "超金魔法", "超木魔法", "超土魔法", "超水魔法", "超火魔法",
            "鉴定术" };

    /**
     * magicNames, magicCosts, magicDamage and magicDescriptions hold 11 entries by index. The last
     * costs 50 and deals 0 damage.
     */
    static final int[] magicCosts = { 60, 60, 60, 60, 60, 300, 300, 300,
            300, 300, 50 };

    /**
     * The first five spells deal 1000 for 60 magic, and the next five deal 3000 for 300.
     * magicDescriptions repeats these pairs as text, e.g. "攻:3000 法:-300" at index 5.
     */
    static final int[] magicDamage = { 1000, 1000, 1000, 1000, 1000, 3000,
            3000, 3000, 3000, 3000, 0 };

    // ========== 魔法效果描述 ==========
    static final String[] magicDescriptions = { "攻:1000 法:-60",
            "攻:1000 法:-60", "攻:1000 法:-60", "攻:1000 法:-60",
            "攻:1000 法:-60", "攻:3000 法:-300", "攻:3000 法:-300",
            "攻:3000 法:-300", "攻:3000 法:-300", "攻:3000 法:-300",
            "鉴定怪物属性" };

    // ========== 购买子菜单 ==========
    static final String[] itemShopOptions = { "购买物品", "卖出物品" };

    /**
     * Buy comes first and sell second, in the same order as itemShopOptions, so one selection
     * index can serve both shop menus.
     */
    static final String[] equipShopOptions = { "购买装备", "卖出装备" };

    // ========== 通用消息 ==========
    static final String bagFullMsg = "物品箱已满！";
    static final String goldShortMsg = "金币不足！";
    static final String goldLabel = "金币：";
    static final String goldLeftLabel = "剩余金币：";
    static final String noItemMsg = "没有任何物品";
    static final String noMagicMsg = "没有任何魔法";
    static final String noEquipMsg = "没有任何装备";
    static final String noSellEquipMsg = "没有可出售装备";
    static final String sellItemLabel = "卖出物品";
    static final String yuanUnit = "元";

    static final String buyItemLabel = "购买物品";
    static final String buyEquipLabel = "购买装备";
    static final String smsBuyEquipLabel = "短信购买装备";
    /**
     * Holds the same text as sellItemLabel.
     */
    static final String sellItemLabel2 = "卖出物品";
    static final String sellEquipLabel = "卖出装备";

    static final String useItemLabel = "使用物品";
    static final String emptyLabel = "空";
    static final String changeEquipLabel = "更换装备";

    static final String noMpMsg = "法力不足，无法使用此魔法！";
    static final String cannotUseItemMsg = "此物品不能在战斗中使用！";
    static final String equipInUseMsg = "此装备正在使用中！";

    // ========== 战斗相关文本 ==========
    static final String expGainLabel = "经验增加：";
    static final String levelUpLabel = "升级至：";
    static final String goldGainLabel = "得到金币：";
    static final String gainLabel = "得到：";
    /**
     * The trailing "\n  " puts whatever is appended on the next line, indented by two spaces.
     * equipGainMsg ends the same way.
     */
    static final String weaponUpgradeMsg = "武器升级为：\n  ";
    static final String loadingMsg = "正在加载";
    static final String gameLabel = "游戏";
    static final String enterLabel = "进入";
    static final String masteredLabel = "掌握：";
    static final String equipGainMsg = "得到装备：\n  ";
    static final String noSaveDataMsg = "游戏没有任何存档数据！";

    // ========== 元素名称 ==========
    static final String[] elementNames = { "金", "木", "土", "水", "火" };

    // ========== 下载/加载 ==========
    static final String pakPrefix = "PAK";
    static final String downloadSizeMsg = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
    static final String disconnectMsg = "正在断开网络.";
    static final String downloadProgressLabel = "下载进度：";
    static final String downloadDoneMsg = "下载完成，保存数据！";
    static final String downloadFailMsg = "下载场景失败，稍候请重试！";
    static final String deleteSceneMsg = "删除已下载场景";
    static final String storageFullMsg = "存储器满，下载失败，请清理存储器文件后重试！";

    // ========== 等级后缀 ==========
    static final String levelSuffix = "级";

    // ========== 更多战斗文本 ==========
    static final String retreatFailMsg = "撤退失败！";
    static final String identifySuccessMsg = "鉴定成功！";

    // ========== 方法 ==========

    public static Image getStoredImage(String name)
    {
        // Reads pakFile at call time, so calling this before pakFile is assigned throws a
        // NullPointerException. The image comes from the pak by entry name, not from a resource
        // path.
        Image img = pakFile.readImage(name);
        return img;
    }

    /**
     * Any exception is caught and turned into null, so a missing resource, unreadable image data
     * or a null path all come back as null, and callers must check for it.
     */
    public static Image loadImage(String path)
    {
        try
        {
            // MIDP resolves the path as a resource name inside the application's archive.
            Image img = Image.createImage(path);
            return img;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
