/*
 * Runs a Java ME story game as one state machine: the byte field state selects what paint draws
 * and how updateScene and handleKey react. Play moves from splash and logo screens through a music
 * prompt and menus into a scrolling legend, a line-by-line memories screen, the scripted story,
 * animated scene transitions and, after the last chapter, scrolling credits. Each chapter and
 * scene has a binary table of 9-column rows, unpacked into script, and a wrapped text file whose
 * line indices match those rows; scriptIndex walks the table two rows per entry. Speaker entries
 * slide an image in, wait for a confirm, then slide out in paintSpeakerExit before the script
 * advances, while choice entries record the picked option in choiceIndex, choiceIndex2 or
 * choiceIndex3 so the advance routines skip rows tagged for other options and add row values to
 * affection. Every method runs its body only when a static integrityTag equals the matching
 * LoadingCanvas.guardTable entry.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class StoryCanvas  {
    /**
     * Each row holds 9 values widened from signed scenario bytes: column 0 is the row type (0 to 7
     * a speaker image index, 8 narration, 9 red narration, 10 a choice option), column 1 the
     * speaker's slide progress in pixels, which the paint code overwrites, column 2 the
     * first-level option tag, column 3 the expression cell index into clipRects, columns 5 to 7
     * affection deltas, and columns 7 and 8 also the second- and third-level option tags, where 0
     * marks rows shared by every option.
     */
    public short[][] script;   // 剧本数据表
	/**
	 * Filled by wrapText from the scene's .txt file; index i belongs to script row i, and each
	 * entry shows lines i and i + 1, so the text must supply two lines per two-row entry, in the
	 * same order.
	 */
	public String[] storyLines;  // 剧本文本（已按行拆分）

    /**
     * One-shot flags for updateScene: the logo and menu images are loaded on the first tick in
     * states 1 and 3 and the flag is then cleared, so the load is not repeated on the following
     * ticks.
     */
    public boolean needLogoLoad = true;
    public boolean needMenuLoad = true;
    /**
     * Vertical offset of the second credits block (endingLines); it only starts to fall once the
     * first block has scrolled off, and is kept apart from scrollOffset so the first block's final
     * offset stays where it ended.
     */
    int scrollY = 0;
    /**
     * Number of memory lines already fully shown; paintMemories moves on to the story once it
     * exceeds the line count.
     */
    int pageIndex = 0;
    /**
     * Width in pixels of the clip that uncovers the current memory line, growing by 10 per frame
     * and reset to 0 when the next line starts.
     */
    int revealX = 0;
    /**
     * Inset of the transition clip from every screen edge: it grows by 20 per frame while
     * shrinking and falls by 20 per frame while expanding.
     */
    int fadeOffset = 0;
    boolean shrinking = true;   // 是否处于收缩阶段
    /**
     * Counts the up to 20 frames of the chapter-end day caption; also drives the caption's grey
     * level.
     */
    int fadeCounter = 0;
    /**
     * Pushes speaker images down: the image bottom lands this many pixels below the top of the
     * bottom bar, and the bar is painted afterwards over that strip.
     */
    int imageOffsetY = 40;
    /**
     * Row of script being shown. It starts at 0 and advances in steps of 2, so it stays even;
     * paintDialogue moves it across a choice block and restores it before returning.
     */
    int scriptIndex = 0;
    // ====== 通关后滚动文本（第一段） ======
    public String[] prologueLines = {
        "前晚晓灵的举动",
        "到底代表着什么",
        "我在她心中的地",
        "位有多重？",
        "她今晚回来吗？",
        "还有，",
        "她喜欢我吗？",
        "带着这些疑问，",
        "我来到了海滩。",
        "还有五分钟，",
        "就是十二点了。",
        "遗迹会出现吗？",
        "会因我和晓灵而",
        "出现吗？",
        "看着海面，",
        "脑海里闪现着这",
        "些天晓灵的回忆",
        "“你好。你是阿",
        "达吗？我是负责",
        "你这次旅行的导",
        "游，我叫晓灵。”",
        "",
        "“哦，是你啊！",
        "你现在还头晕吗",
        "",
        "“哦，不说了，",
        "我还有工作要做",
        "今天见到你很高",
        "兴，谢谢你让我",
        "看你的画。再见",
        "",
        "晓灵在酒吧演唱",
        "时的歌声。",
        "",
        "晓灵哭泣的背影",
        "",
        "晓灵在我怀里微",
        "笑的样子。",
        "",
        "晓灵的初吻。",
        "",
        "晓灵离去的背影。",
        "",
        "我不由得痴了。",
        "",
        "“阿达！”",
        "晓灵的声音在身后",
        "响起。",
        "",
        "“晓灵。”",
        "我本来有满腔的",
        "话要对她说，但",
        "见到她的面我却",
        "一句话也说不出",
        "“阿达，我想我",
        "不能和你走。”",
        "晓灵的话打破沉",
        "默的同时，也在",
        "我心中激起了巨",
        "大的涟漪。",
        "“。。。。。。",
        "是这样啊。”我",
        "苦涩地说。",
    };

    // ====== 通关后滚动文本（第二段：遗迹结局） ======
    public String[] endingLines = {    
        "“因为你奶奶”",
        "我问道。",
        "“是的。”",
        "“那.....",
        "你喜欢我吗？”",
        "“....嗯”",
        "还好，我还有",
        "希望！",
        "就在我正准备",
        "继续劝服晓灵",
        "时侯。",
        "轰隆隆",
        "传说中的遗迹",
        "出现了！！！",
        "那传说同时出",
        "现在我们心里",
        "“当两个真心相",
        "爱的情侣，在午",
        "夜时来到海边，",
        "午夜的遗迹就会",
        "出现。这对情侣",
        "在遗迹前许下的",
        "任何愿望都回实",
        "现，他们会永远",
        "相爱。”",
        "我转过头看着晓",
        "灵，晓灵也抬起",
        "头看着我。",
        "“晓灵，我们召",
        "唤出了午夜遗迹",
        "这证明我们是真",
        "心相爱的。”",
        "“嗯”",
        "“那好，晓灵。",
        "我们做个约定好",
        "吗？”",
        "“什么约定？”",
        "“三年后。我们",
        "再来到这里。",
        "到时，我会向",
        "你求婚，到时，",
        "你会答应我的",
        "求婚吗？”",
        "“......",
        "嗯”，晓灵看着",
        "我的眼睛，点",
        "了点头。",
        "月光下的晓灵",
        "美丽而羞涩，纯",
        "洁的像个女神。",
        "我走近晓灵，低",
        "下头，吻向她。",
        "晓灵闭着眼回应",
        "我的吻。",
        "......",
        "深夜，海边，午",
        "夜的遗迹，还有",
        "拥吻在一起的我",
        "们。",
        "构成了我三年前",
        "海边的回忆。",
    };

    // ====== 遗迹传说文本 ======
    public String[] legendLines = {
        "很久很久以前",
        "有一个年轻帅气的",
        "小伙子在一次旅途",
        "中喜欢上了一个美",
        "丽的姑娘，但不幸",
        "的是，这对情人的",
        "家庭互有仇恨，所",
        "以不同意他们两人",
        "的婚事。但是他们",
        "不顾家人的反对毅",
        "然决定离开家里向",
        "远方逃走。途中，",
        "他们虽然遭到双方",
        "家庭的阻挡，但是",
        "他们仍然不顾一切",
        "的真心相爱。于是",
        "上天被他们感动了",
        "把他们隐藏在一个",
        "不知名的小岛上,",
        "之后他们幸福的在",
        "那个小岛上生活着",
        "直到终老。",
        "他们终老的第二天，",
        "当两个真心相爱的",
        "情侣在昼夜交替的",
        "时候来到这个海滩，",
        "这个海滩上就会出",
        "现一个山洞。",
        "这对情侣在遗迹前",
        "许下的任何愿望都",
        "会实现，并且他们",
        "会永远相爱。",
    };

    // ====== 回忆文本 ======
    public String[] memoryLines = {
        "那年夏天，",
        "我上大学2年级",
        "女孩，阳光，沙滩，",
        "构成了我那年",
        "美好的回忆",
        "是我这一生中",
        "难以忘怀的回忆",
    };
    /**
     * Sized chapterLengths[chapter][scene][0] * 9 by loadScenario and then unpacked nine bytes per
     * row into script.
     */
    byte[] scenarioBytes;  // 剧本二进制数据
    // ==========================================
    // 章节配置表
    // 第一维为章节，第二维为场景，
    // [0] 为该场景的剧本行数（每行9字节）
    // ==========================================
    public short[][][] chapterLengths = {
        // 第0章
        {
            {98},   // 场景0
            {148},  // 场景1
            {130},  // 场景2
            {72},   // 场景3
        },
        // 第1章
        {
            {220},  // 场景0
            {170},  // 场景1
            {88},   // 场景2
        },
        // 第2章
        {
            {238},  // 场景0
        },
        // 第3章
        {
            {118},  // 场景0
            {262},  // 场景1
            {102},  // 场景2
        },
        // 第4章
        {
            {344},  // 场景0
            {194},  // 场景1
        },
        // 第5章
        {
            {150},  // 场景0
            {338},  // 场景1
        },
        // 第6章
        {
            {180},  // 场景0
        },
        // 第7章
        {
            {116},  // 场景0
        },
        // 第8章
        {
            {86},   // 场景0
            {466},  // 场景1
        },
        // 第9章
        {
            {108},  // 场景0
        },
        // 第10章
        {
            {42},   // 场景0
        },
        // 第11章
        {
            {88},   // 场景0
        },
        // 第12章
        {
            {278},  // 场景0
        },
        // 第13章
        {
            {86},   // 场景0
        },
        // 第14章
        {
            {78},   // 场景0
            {80},   // 场景1
            {92},   // 场景2
        },
        // 第15章
        {
            {32},   // 场景0
            {112},  // 场景1
            {68},   // 场景2
            {212},  // 场景3
            {206},  // 场景4
        },
        // 第16章
        {
            {96},   // 场景0
        },
        // 第17章
        {
            {106},  // 场景0
        },
        // 第18章
        {
            {40},   // 场景0
        },
    };
    // ==========================================
    // UI框架图片分割区域表（用于对话框边框绘制）
    // 每行格式：[x偏移, y偏移, 宽度, 高度]
    // ==========================================
    public byte[][] frameRects = {
        {0, 0, 40, 40},    // 0 - 左上角
        {40, 0, 40, 40},   // 1 - 上边框
        {80, 0, 40, 40},   // 2 - 右上角
        {0, 40, 40, 40},   // 3 - 左边框
        {40, 40, 40, 40},  // 4 - 中间填充
        {80, 40, 40, 40},  // 5 - 右边框
        {0, 80, 40, 40},   // 6 - 左下角
        {40, 80, 40, 40},  // 7 - 下边框
        {80, 80, 40, 40},  // 8 - 右下角
    };
    /**
     * Set by handleStoryKey only after the speaker has fully slid in; while it is true
     * paintDialogue hands each frame to paintSpeakerExit, which clears it once the script has
     * advanced.
     */
    public boolean lineConfirmed = false;   // 当前行是否已确认（角色退场并推进剧情）
    /**
     * Shared offset that paintScrollingLines adds to every line's y; paintLegend and the first
     * credits block lower it by scrollSpeed each frame, and it is reset to 0 when the legend ends
     * or is skipped.
     */
    public int scrollOffset = 0;
    // 行系列
    public byte lineHeight = 25;      // 行高	
    /**
     * Pixels that scrolling text rises per frame; at 2, a block of 32 lines with lineHeight 25 on
     * a screen 320 pixels tall takes (320 + 800) / 2 = 560 frames to clear the top.
     */
    public byte scrollSpeed = 2;
    // 章节系列
    public byte chapter = 0;        // 当前章节
    // ====== 整体剧情进度 ======
    public byte scene = 0;          // 当前章节内具体小节编号
    /**
     * 0 means no option is highlighted; otherwise 1 to choiceCount is the highlighted option of
     * the current first-level choice, and after confirmation its value picks which rows the
     * advance routines keep (column 2 equal to it, or 0).
     */
    public byte choiceIndex = 0;    // 第一层选项的选择
    /**
     * Selection for second-level choices, which are choice rows with column 7 nonzero and column 8
     * zero; advanceToBranch follows rows whose column 7 matches it.
     */
    public byte choiceIndex2 = 0;   // 第二层选项的选择
    /**
     * Selection for third-level choices, choice rows whose columns 7 and 8 are both nonzero;
     * advanceToSubBranch follows rows whose column 8 matches it.
     */
    public byte choiceIndex3 = 0;   // 第三层选项的选择
    public byte lineSpacing = 20;   // 行间距
    /**
     * highlightOffset and highlightHeight place the option highlight in units of lineSpacing: its
     * top is one lineSpacing plus highlightOffset lineSpacings below the options' text origin, and
     * its height is 2 + highlightHeight lineSpacings. The reset pair 2 and -2 gives a height of 0,
     * so nothing is lit.
     */
    public byte highlightOffset = 0;
    public byte highlightHeight = -2;
    /**
     * Three counters raised by columns 5, 6 and 7 of the row certain choice walks land on. As
     * bytes, += narrows silently, so a total past 127 wraps to a negative value; restartGame does
     * not reset them.
     */
    public byte[] affection = {0, 0, 0};
    /**
     * Counts 0 to 20, one step per frame while a right-side speaker is drawn; on the values 0 and
     * 1 the clipRects[4] cell is drawn over the expression, so 2 frames out of every 21.
     */
    public byte blinkCounter = 0;
    /**
     * Speaker images indexed by row type 0 to 7; an image's width is also its slide distance,
     * since column 1 grows until it equals that width.
     */
    public Image[] speakerImages = null;
    /**
     * Expression sheets for the right-side speakers: type t uses sheet t / 2 - 1, so types 2 and 3
     * share sheet 0, 4 and 5 sheet 1, and 6 and 7 sheet 2.
     */
    public Image[] portraitImages = null;
    /**
     * Full-screen backgrounds drawn at the origin, indexed by backgroundIndex.
     */
    public Image[] backgrounds = null;
    /**
     * Element 0 is the 3 by 3 window skin cut by frameRects, whose width and height divided by 3
     * give the placement cell size; element 1 is the bottom dialogue bar, whose height fixes where
     * dialogue text sits.
     */
    public Image[] frameImages = null;
    /**
     * Element 0 is drawn at (29, 19) on the loading screen; paintLoading fetches the array on each
     * frame it paints.
     */
    public Image[] loadingImages = null;
    /**
     * Chosen by paintChapterFade between scenes with values 0 to 4; scene combinations its tables
     * do not list keep the previous value.
     */
    public int backgroundIndex = 0;

    public int pageLineHeight = 25;  // 当前页的文本行高
    /**
     * True only on frames where paintDialogue drew a choice block; handleChoiceKey ignores keys
     * while it is false, so choice keys act only once the options and choiceCount are current.
     */
    public boolean choiceShown = false;
    /**
     * Columns are indexed by row type; the first row is the x and the second the y offset of the
     * expression cell from the speaker image's top-left. Types 0 and 1, the left-side speakers,
     * have 0 because no expression is drawn for them.
     */
    public byte[][] portraitOffsets = {
        // 各角色表情图相对于立绘的 x 偏移（第一行）和 y 偏移（第二行）
        {
            0, 0, 42, 42, 34, 34, 61, 61
        }, {
            0, 0, 28, 28, 40, 40, 39, 39
        }
    };
    /**
     * Expression sheet cells as x, y, width, height. Row 0 has zero size, so a column 3 value of 0
     * shows no expression; rows 1 to 4 are four 48 by 45 cells side by side, and row 4 is also the
     * cell the blinkCounter overlay draws.
     */
    public short[][] clipRects = {
        {
            0, 0, 0, 0
        }, {
            0, 0, 48, 45
        }, {
            48, 0, 48, 45
        }, {
            96, 0, 48, 45
        }, {
            144, 0, 48, 45
        }
    };
    /**
     * Options in the choice block last painted: the number of type-10 rows halved, since each
     * option spans two rows; the up and down keys wrap between 1 and this value.
     */
    public int choiceCount = 0;
    /**
     * screenInfo supplies the width and height, resources does the image loading, drawing and
     * logging, and canvas reaches the MIDlet for exiting; the first two are built around this
     * instance in the constructor.
     */
    public ScreenSize screenInfo;
    public Renderer resources;
    public GameCanvas canvas;
	/**
	 * Values: 0 splash, 1 logo, 2 music prompt, 3 main menu, 4 settings, 5 help, 6 about, 7 exit,
	 * 8 pause, 9 in-game menu, 11 credits, 12 loading, 13 story, 14 scene transition, 15 legend,
	 * 16 memories; paint, updateScene and handleKey each switch on it, and 10 has no action in any
	 * of them.
	 */
	public byte state = 0;  // 当前状态
    /**
     * Last state updateScene saw outside the pause; the pause key restores it, which works because
     * updateScene does not overwrite it while state is 8.
     */
    public byte previousState = state;
    /**
     * Becomes true after an updateScene tick in the story state and false after one in the main
     * menu; settings, help and about use it to return to the in-game menu (9) rather than the main
     * menu (3).
     */
    public boolean storyReached = false;
    public int frameCounter = 0;  // 画面帧计数器
    public Player music = null;      // 背景音乐播放器实例
    public boolean musicPlaying = false;    // 音乐是否开启
    public Image splashImage = null;        // 闪屏（启动画面）图片
    public Image logoImage = null;          // Logo图片
    public Image[] logoFrames = new Image[4];   // ====== Logo动画帧图片数组 ======
    /**
     * Static and shared by every menu screen; confirm and back handlers set it to the row the next
     * screen should highlight, e.g. 1, the Settings row, when leaving settings.
     */
    public static byte menuCursor = 0;               // 当前菜单光标位置
    // ====== 菜单资源 ======
    public Image menuBackground = null;     // 菜单背景图
    public Image menuFrame = null;          // 菜单框图
    public Image cursorImage = null;        // 菜单光标图
    public Image fontImage = null;          // 字体图片
    /**
     * Sixteen 51 by 13 cells of fontImage in two columns: cells 0 to 7 at x 0 are the plain labels
     * and cells 8 to 15 at x 51 the highlighted labels of the same rows, so label k is highlighted
     * as k + 8.
     */
    public byte[][] menuRects = {
        {0, 0, 51, 13},
        {0, 13, 51, 13},
        {0, 26, 51, 13},
        {0, 39, 51, 13},
        {0, 52, 51, 13},
        {0, 65, 51, 13},
        {0, 78, 51, 13},
        {0, 91, 51, 13},
        {51, 0, 51, 13},
        {51, 13, 51, 13},
        {51, 26, 51, 13},
        {51, 39, 51, 13},
        {51, 52, 51, 13},
        {51, 65, 51, 13},
        {51, 78, 51, 13},
        {51, 91, 51, 13},
    };
    /**
     * Each method compares one of these tags with the same-numbered entry of
     * LoadingCanvas.guardTable and runs its body only on a match; on a mismatch it draws, loads
     * and changes nothing, and the two static text helpers return null.
     */
    public static int integrityTag0 = 17874;
    public static int integrityTag1 = 38979;
    public static int integrityTag2 = 56056;
    public static int integrityTag3 = 1505;
    public static int integrityTag4 = 9170;
    public static int integrityTag5 = 42368;
    public static int integrityTag6 = 55650;
    public static int integrityTag7 = 49584;


    /**
     * Builds the ScreenSize and Renderer helpers around this instance, creates the music player,
     * and loads chapter 0 scene 0, so script and storyLines hold data from construction on, before
     * any game is started.
     */
    public StoryCanvas(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        screenInfo = new ScreenSize(this);
        resources = new Renderer(this);
        // The player is kept in music; handleKey starts it when music is switched on at the prompt
        // or in settings, and when a pause ends with musicPlaying set.
        music = resources.loadMidi("/kofKyo.mid");

        // The same three-step load appears in restartGame and paintChapterFade: read rows * 9
        // bytes, unpack nine per row, then wrap the text file; the .dat and .txt names carry the
        // same chapter and scene numbers.
        loadScenario("/GameRank" + chapter + "Scenario" + scene + ".dat");
        short[][] table = new short[chapterLengths[chapter][scene][0]][9];
        // Row i takes bytes i * 9 to i * 9 + 8; each signed byte widens to a short, so stored
        // values lie in -128 to 127 until the paint code writes slide widths into column 1.
        for (int i = 0; i < chapterLengths[chapter][scene][0]; i++) {
            for (int col = 0; col < table[0].length; col++) {
                table[i][col] = scenarioBytes[i * 9 + col];
            }
        }
        script = table;
        // 320 is the wrap width passed as maxWidth; mode 0 measures one CJK glyph, so each line
        // holds 320 divided by that glyph's width characters.
        storyLines = wrapText(readTextResource("/GameRank" + chapter + "Scenario" + scene + ".txt"), Font.SIZE_MEDIUM, 0, 320);
    }



    /**
     * Starts a new game from chapter 0 scene 0 and opens on the scrolling legend (state 15), which
     * then leads to the memories screen and then to the story. It does not reset affection.
     */
    public final void restartGame() {
        // The image arrays are loaded here rather than in the constructor, so starting a game
        // through state 12 is when speaker, portrait, background and frame images become available
        // to the story painters.
        if (integrityTag5 == LoadingCanvas.guardTable[5]) {
            loadSpeakerImages();
            loadPortraits();
            loadBackgrounds();
            loadFrames();
            // Story position and all three choice selections return to zero so the first entry of
            // chapter 0 scene 0 is shown with no option taken; scrollY, pageIndex and revealX are
            // zeroed for the credits and memories screens that follow.
            chapter = 0;
            scene = 0;
            scrollY = 0;
            scrollOffset = 0;
            pageIndex = 0;
            revealX = 0;
            backgroundIndex = 0;
            choiceIndex = 0;
            choiceIndex2 = 0;
            choiceIndex3 = 0;

            // Reloaded here because chapter and scene may point at a later scene left by an
            // earlier run.
            loadScenario("/GameRank" + chapter + "Scenario" + scene + ".dat");
            short[][] table = new short[chapterLengths[chapter][scene][0]][9];
            for (int i = 0; i < chapterLengths[chapter][scene][0]; i++) {
                for (int col = 0; col < 9; col++) {
                    table[i][col] = scenarioBytes[i * 9 + col];
                }
            }
            script = table;
            storyLines = wrapText(readTextResource("/GameRank" + chapter + "Scenario" + scene + ".txt"), Font.SIZE_MEDIUM, 0, 320);
            // Hands over to the legend: paintLegend moves to 16 once its text has scrolled out,
            // and paintMemories then moves to 13, the story.
            state = 15;
        }
    }

    /**
     * Each loader replaces one image array with the group resources.loadImageArray returns for its
     * key; restartGame calls the speaker, portrait, background and frame loaders, and paintLoading
     * calls the loading-image loader.
     */
    public final void loadSpeakerImages() {
        if (integrityTag2 == LoadingCanvas.guardTable[2]) {
            speakerImages = resources.loadImageArray("a");
        }
    }

    public final void loadPortraits() {
        if (integrityTag2 == LoadingCanvas.guardTable[2]) {
            portraitImages = resources.loadImageArray("b");
        }
    }

    public final void loadBackgrounds() {
        if (integrityTag0 == LoadingCanvas.guardTable[0]) {
            backgrounds = resources.loadImageArray("c");
        }
    }

    public final void loadFrames() {
        if (integrityTag7 == LoadingCanvas.guardTable[7]) {
            frameImages = resources.loadImageArray("d");
        }
    }

    /**
     * Invoked from paintLoading on every frame that state 12 is painted, so the array is fetched
     * anew for each of those frames.
     */
    public final void loadLoadingImages() {
        if (integrityTag5 == LoadingCanvas.guardTable[5]) {
            loadingImages = resources.loadImageArray("e");
        }
    }

	//分发屏幕绘制请求，根据状态绘制
	public final void paint(Graphics graphics) {
        // Only dispatches; several of the painters it calls also change state (legend, credits,
        // memories, transition, exit) because each doubles as the per-frame step of its animation.
        if (integrityTag7 == LoadingCanvas.guardTable[7]) {
            switch (state) {
                case 0:
                    // splashImage is null until updateScene loads it at frame 0, and again after
                    // it is dropped at frame 40, so such a frame draws nothing.
                    if (splashImage != null) {
                        paintSplash(graphics);
                    }
                    break;
                case 1:
                    paintLogo(graphics);
                    break;
                case 2:
                    paintSoundPrompt(graphics);
                    break;
                case 3:
                    paintMainMenu(graphics);
                    break;
                case 4:
                    paintSettingsMenu(graphics);
                    break;
                case 5:
                    paintHelpText(graphics);
                    break;
                case 6:
                    paintAboutText(graphics);
                    break;
                case 7:
                    paintExitPrompt(graphics);
                    break;
                case 8:
                	paintPause(graphics);
                    break;
                case 9:
                	paintGameMenu(graphics);
                    break;
                case 10:
                    break;
                case 11:
                	paintCredits(graphics);
                    break;
                case 12:
                    paintLoading(graphics);
                    break;
                case 13:
                    paintStory(graphics);
                    break;
                case 14:
                    paintChapterFade(graphics);
                	break;
                case 15:
                    paintLegend(graphics);
                    break;
                case 16:
                    paintMemories(graphics);
                    break;
                default:
                    break;
            }
        }
    }
    // 状态0
    public final void paintSplash(Graphics graphics) {
        // Centres the current splash image on white; updateScene decides which splash image is
        // loaded.
        if (integrityTag4 == LoadingCanvas.guardTable[4]) {
            resources.fillBackground(graphics, 0xFFFFFF);
            graphics.drawImage(splashImage, screenInfo.width / 2, screenInfo.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    // 状态2
    public final void paintSoundPrompt(Graphics graphics) {
        if (integrityTag2 == LoadingCanvas.guardTable[2]) {
            resources.fillBackground(graphics, 0xFFFFFF);
            // Yes is drawn bottom-left and no bottom-right, matching handleKey's state 2, where
            // key -6 switches music on and -7 leaves it off.
            resources.drawText(graphics, "是否开启音乐", 0, Font.SIZE_SMALL, screenInfo.width / 2, screenInfo.height / 2, Graphics.HCENTER | Graphics.TOP);
            resources.drawText(graphics, "是", 0, Font.SIZE_SMALL, 0, screenInfo.height, Graphics.BOTTOM | Graphics.LEFT);
            resources.drawText(graphics, "否", 0, Font.SIZE_SMALL, screenInfo.width, screenInfo.height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    // 状态1
    public final void paintLogo(Graphics graphics) {
        if (integrityTag1 == LoadingCanvas.guardTable[1]) {
            resources.fillBackground(graphics, 0xFFFFFF);

            if (logoImage != null) {
                graphics.drawImage(logoImage, screenInfo.width / 2, screenInfo.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            graphics.setColor(0x000000);
            // Any key works because handleKey moves from state 1 to 3 without checking the key
            // code.
            graphics.drawString("按任意键进入菜单", screenInfo.width / 2, screenInfo.height, Graphics.BOTTOM | Graphics.HCENTER);
            if (frameCounter < 6) {  // 帧计数在 0~6 之间循环
				frameCounter++;
            } else {
                frameCounter = 0;
            }
        }
    }

    // 状态3：主菜单
    public final void paintMainMenu(Graphics graphics) {
        // Five menu frames are stacked 30 pixels apart from 90 above the screen centre; row i
        // takes its label from menuRects[i], and the cursor row is then drawn again with the
        // highlighted cell 8 + menuCursor.
        if (integrityTag2 == LoadingCanvas.guardTable[2]) {
            graphics.setClip(0, 0, screenInfo.width, screenInfo.height);
            if (menuBackground != null) {
                graphics.drawImage(menuBackground, screenInfo.width / 2, screenInfo.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (menuFrame != null) {
                for (int i = 0; i < 5; i++) {
                    graphics.drawImage(menuFrame, screenInfo.width / 2, screenInfo.height / 2 - 90 + i * 30, Graphics.HCENTER | Graphics.TOP);
                }
                for (int i = 0; i < 5; i++) {
                    // fontImage holds two label columns and eight rows, so subtracting a quarter
                    // of its width centres one label, and an eighth of its height is one label
                    // row, which the y term centres inside the cursor image.
                    resources.drawFrameFromBytes(graphics, fontImage, screenInfo.width / 2 - fontImage.getWidth() / 4, screenInfo.height / 2 - 90 + i * 30 + 6 + (cursorImage.getHeight() - fontImage.getHeight() / 8) / 2, menuRects[i], Graphics.TOP | Graphics.LEFT);
                }
                // The cursor image and highlighted label cover row menuCursor; with menuCursor 2
                // the cursor's top is at centre - 90 + 60 + 6.
                graphics.drawImage(cursorImage, screenInfo.width / 2, screenInfo.height / 2 + menuCursor * 30 - 90 + 6, Graphics.HCENTER | Graphics.TOP);
                resources.drawFrameFromBytes(graphics, fontImage, screenInfo.width / 2 - fontImage.getWidth() / 4, screenInfo.height / 2 + menuCursor * 30 - 90 + 6 + (cursorImage.getHeight() - fontImage.getHeight() / 8) / 2, menuRects[8 + menuCursor], Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    // 状态4
    public final void paintSettingsMenu(Graphics graphics) {
        // Two rows starting 30 above the centre, labelled with cells 6 and 7; the highlighted
        // label is 14 + menuCursor, the same two labels taken from the second column.
        if (integrityTag6 == LoadingCanvas.guardTable[6]) {
            graphics.setClip(0, 0, screenInfo.width, screenInfo.height);
            if (menuBackground != null) {
                graphics.drawImage(menuBackground, screenInfo.width / 2, screenInfo.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (menuFrame != null) {
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(menuFrame, screenInfo.width / 2, screenInfo.height / 2 - 30 + i * 30, Graphics.HCENTER | Graphics.TOP);
                }
            }
            for (int i = 0; i < 2; i++) {
                resources.drawFrameFromBytes(graphics, fontImage, screenInfo.width / 2 - fontImage.getWidth() / 4, screenInfo.height / 2 - 30 + i * 30 + 6 + (cursorImage.getHeight() - fontImage.getHeight() / 8) / 2, menuRects[6 + i], Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(cursorImage, screenInfo.width / 2, screenInfo.height / 2 + menuCursor * 30 - 30 + 6, Graphics.HCENTER | Graphics.TOP);
            resources.drawFrameFromBytes(graphics, fontImage, screenInfo.width / 2 - fontImage.getWidth() / 4, screenInfo.height / 2 + menuCursor * 30 - 30 + 6 + (cursorImage.getHeight() - fontImage.getHeight() / 8) / 2, menuRects[14 + menuCursor], Graphics.TOP | Graphics.LEFT);
        }
    }
    // 状态5
    public final void paintHelpText(Graphics graphics) {
        if (integrityTag5 == LoadingCanvas.guardTable[5]) {
            graphics.setClip(0, 0, screenInfo.width, screenInfo.height);

            if (menuBackground != null) {
                graphics.drawImage(menuBackground, screenInfo.width / 2, screenInfo.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (menuFrame != null) {
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(menuFrame, screenInfo.width / 2, menuBackground.getHeight() / 8, Graphics.HCENTER | Graphics.TOP);
                }
            }
            resources.drawFrameFromBytes(graphics, fontImage, screenInfo.width / 2 - fontImage.getWidth() / 4, menuBackground.getHeight() / 8 + 6 + (cursorImage.getHeight() - fontImage.getHeight() / 8) / 2, menuRects[10], Graphics.TOP | Graphics.LEFT);

            graphics.drawString("“5”键确定", screenInfo.width / 2, 84, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("游戏中左软键调出菜单", screenInfo.width / 2, 114, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("游戏右软键暂停", screenInfo.width / 2, 144, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("玩家通过选择对话", screenInfo.width / 2, 174, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("中的选项积累好感度", screenInfo.width / 2, 204, Graphics.HCENTER | Graphics.TOP);
        }
    }
    // 状态6
    public final void paintAboutText(Graphics graphics) {
        // Same layout as the help screen, with title cell 11 and its own fixed lines of text.
        if (integrityTag2 == LoadingCanvas.guardTable[2]) {
            graphics.setClip(0, 0, screenInfo.width, screenInfo.height);
            if (menuBackground != null) {
                graphics.drawImage(menuBackground, screenInfo.width / 2, screenInfo.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (menuFrame != null) {
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(menuFrame, screenInfo.width / 2, menuBackground.getHeight() / 8, Graphics.HCENTER | Graphics.TOP);
                }
            }
            resources.drawFrameFromBytes(graphics, fontImage, screenInfo.width / 2 - fontImage.getWidth() / 4, menuBackground.getHeight() / 8 + 6 + (cursorImage.getHeight() - fontImage.getHeight() / 8) / 2, menuRects[11], Graphics.TOP | Graphics.LEFT);

            graphics.drawString("本产品由示例工作室", screenInfo.width / 2, 84, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("开发并提供", screenInfo.width / 2, 114, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("support@studio.example", screenInfo.width / 2, 144, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("客服电话：", screenInfo.width / 2, 174, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("000-00000000", screenInfo.width / 2, 204, Graphics.HCENTER | Graphics.TOP);
        }
    }
    // 状态7
    public final void paintExitPrompt(Graphics graphics) {
        // Reaching state 7 ends the application on its next paint through the MIDlet's
        // notifyDestroyed; nothing is drawn.
        if (integrityTag2 == LoadingCanvas.guardTable[2]) {
            canvas.midlet.notifyDestroyed();
        }
    }
    // 状态8
    public final void paintPause(Graphics graphics) {
        // Paints no background of its own, only the outlined caption at the centre, and sets black
        // again for later drawing; handleKey's state 8 resumes on key -7.
        if (integrityTag7 == LoadingCanvas.guardTable[7]) {
            graphics.setColor(255, 255, 255);
            drawOutlinedText(graphics, "暂停", screenInfo.width / 2, screenInfo.height / 2);
            graphics.setColor(0x000000);
        }
    }
    /**
     * Draws the string eight times in black, shifted 2 and then 1 pixel left, right, up and down,
     * then once in white on top, giving a black outline up to 2 pixels thick; the colour is left
     * white afterwards.
     */
    public static final void drawOutlinedText(Graphics graphics, String s, int x, int y) {
        if (integrityTag7 == LoadingCanvas.guardTable[7]) {
            graphics.setColor(0x000000);
            graphics.drawString(s, x - 2, y, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(s, x + 2, y, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(s, x, y - 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(s, x, y + 2, Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(0x000000);
            graphics.drawString(s, x - 1, y, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(s, x + 1, y, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(s, x, y - 1, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(s, x, y + 1, Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(255, 255, 255);
            graphics.drawString(s, x, y, Graphics.HCENTER | Graphics.TOP);
        }
    }
    // ====== 状态9：游戏中菜单（继续 / 设置 / 帮助 / 关于 / 退出）======
    public final void paintGameMenu(Graphics graphics) {
        // Same layout and cursor steps as the main menu, except row 0 takes label cell 5 and, when
        // highlighted, cell 13 instead of 0 and 8.
        if (integrityTag2 == LoadingCanvas.guardTable[2]) {
            graphics.setClip(0, 0, screenInfo.width, screenInfo.height);

            if (menuBackground != null) {
                graphics.drawImage(menuBackground, screenInfo.width / 2, screenInfo.height / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            if (menuFrame != null) {
                // 绘制5个菜单项背景
                for (int i = 0; i < 5; i++) {
                    graphics.drawImage(menuFrame, screenInfo.width / 2, screenInfo.height / 2 - 90 + i * 30,
                            Graphics.HCENTER | Graphics.TOP);
                }

                // 绘制菜单项文字
                for (int i = 0; i < 5; i++) {
                    if (i == 0) {
                        // 第一项是“继续”，用 menuRects[5]
                        resources.drawFrameFromBytes(graphics, fontImage,
                                screenInfo.width / 2 - fontImage.getWidth() / 4,
                                screenInfo.height / 2 - 90 + i * 30 + 6 + (cursorImage.getHeight() - fontImage.getHeight() / 8) / 2,
                                menuRects[5],
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        // 其他项按普通 menuRects[i] 绘制
                        resources.drawFrameFromBytes(graphics, fontImage,
                                screenInfo.width / 2 - fontImage.getWidth() / 4,
                                screenInfo.height / 2 - 90 + i * 30 + 6 + (cursorImage.getHeight() - fontImage.getHeight() / 8) / 2,
                                menuRects[i],
                                Graphics.TOP | Graphics.LEFT);
                    }
                }

                // 绘制光标背景
                graphics.drawImage(cursorImage, screenInfo.width / 2,
                        screenInfo.height / 2 + menuCursor * 30 - 90 + 6,
                        Graphics.HCENTER | Graphics.TOP);

                // 绘制光标高亮文字
                if (menuCursor == 0) {
                    // 如果光标在第一项，用 menuRects[13]
                    resources.drawFrameFromBytes(graphics, fontImage,
                            screenInfo.width / 2 - fontImage.getWidth() / 4,
                            screenInfo.height / 2 + menuCursor * 30 - 90 + 6 + (cursorImage.getHeight() - fontImage.getHeight() / 8) / 2,
                            menuRects[13],
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    // Rows 1 to 4 highlight as 8 + menuCursor, the same cells the main menu uses.
                    resources.drawFrameFromBytes(graphics, fontImage,
                            screenInfo.width / 2 - fontImage.getWidth() / 4,
                            screenInfo.height / 2 + menuCursor * 30 - 90 + 6 + (cursorImage.getHeight() - fontImage.getHeight() / 8) / 2,
                            menuRects[8 + menuCursor],
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    // ====== 状态12：绘制加载界面 ======
    public final void paintLoading(Graphics graphics) {
        // Paints the loading screen; the game data itself is loaded by updateScene, which calls
        // restartGame while state is 12.
        if (integrityTag2 == LoadingCanvas.guardTable[2]) {

            loadLoadingImages();
        	
            // 填充黑色背景
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);

            // 绘制加载文字
            graphics.setColor(248, 248, 19);
            graphics.drawString("载入中……", screenInfo.width, screenInfo.height, Graphics.RIGHT | Graphics.BOTTOM);

            // 绘制加载图片（从 loadingImages 数组取出）
            graphics.drawImage(loadingImages[0], 29, 19, 0);
        }
    }
    // 状态13：剧情播放界面
    public final void paintStory(Graphics graphics) {
        // Clears to black, then draws the background and the dialogue layer in that order so
        // speakers and text lie on top; through paintSpeakerExit the dialogue layer can also
        // advance scriptIndex or switch to state 14.
        if (integrityTag3 == LoadingCanvas.guardTable[3]) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);
            paintBackground(graphics);
            paintDialogue(graphics, storyLines, script);
        }
    }
    // ================== 对话系统包装 ==================
    public final void paintBottomBar(Graphics graphics) {
        // The bar is anchored to the bottom-left corner, one bar-height above the bottom edge;
        // dialogue text is placed around half that height.
        if (integrityTag6 == LoadingCanvas.guardTable[6]) {
            // 画面底部对话气泡框
            graphics.drawImage(
                frameImages[1],
                0,
                screenInfo.height - frameImages[1].getHeight(),
                0
            );
        }
    }

    // ================== 场景背景 ==================
    public final void paintBackground(Graphics graphics) {
        // Past this check the method expects backgrounds to hold an image at backgroundIndex,
        // which loadBackgrounds in restartGame provides.
        if (integrityTag0 != LoadingCanvas.guardTable[0]) return;

        graphics.drawImage(
            backgrounds[backgroundIndex], 
            0, 0, 0
        );

        // Certain scenes blank the screen for a range of entries. The listed values are the even
        // numbers 30 through 56, and since scriptIndex stays even this covers every entry from 15
        // to 28; paintChapterFade also calls this method, so the same blackout applies inside the
        // transition clip.
        if (chapter == 0 && scene == 3) {
            if (scriptIndex == 32 || scriptIndex == 34 ||
                scriptIndex == 36 || scriptIndex == 38 ||
                scriptIndex == 40 || scriptIndex == 42 ||
                scriptIndex == 44 || scriptIndex == 46 ||
                scriptIndex == 48 || scriptIndex == 50 ||
                scriptIndex == 52 || scriptIndex == 54 ||
                scriptIndex == 56 || scriptIndex == 30) {

                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);
            }
        }

        // Covers rows 8 to 122 inclusive, as scriptIndex is always even.
        if (chapter == 1 && scene == 0) {
            if (scriptIndex >= 8 && scriptIndex < 124) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);
            }
        }

        // Of rows 43 to 96, only the even ones occur, so this covers 44 to 96.
        if (chapter == 6 && scene == 0) {
            if (scriptIndex >= 43 && scriptIndex <= 96) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);
            }
        }

        // Of rows 85 to 106, the even ones 86 to 106 occur.
        if (chapter == 15 && scene == 3) {
            if (scriptIndex >= 85 && scriptIndex <= 106) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);
            }
        }
    }
    // 状态15
    public final void paintLegend(Graphics graphics) {
        // Black screen, the window skin around the whole screen, then legendLines starting at the
        // bottom edge and raised by scrollOffset.
        if (integrityTag1 == LoadingCanvas.guardTable[1]) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);

            graphics.setColor(255, 255, 255);
            // 全屏边框
            paintWindowFrame(graphics, 0, 0, screenInfo.width, screenInfo.height);

            // 绘制滚动文本
            paintScrollingLines(
                graphics, 
                legendLines, 
                screenInfo.width / 2, 
                screenInfo.height, 
                lineHeight, 
                0, 0, 0
            );

            // 滚动完成后切换到下一个状态
            if (screenInfo.height + legendLines.length * lineHeight + scrollOffset > 0) {
                // The test holds while the bottom of the last line, at height + 32 * 25 +
                // scrollOffset, is still below the top edge; on a 320-pixel-tall screen scrolling
                // continues until scrollOffset reaches -1120, then it is reset and the memories
                // screen starts.
                scrollOffset -= scrollSpeed;
            } else {
                scrollOffset = 0;
                state = 16;
            }
        }
    }

    // 分发屏幕管理请求，根据状态管理
	public final void updateScene() {
        // Per-tick work: records the state for pause and story tracking, then does the per-state
        // loading, i.e. timed splash images in state 0, one-shot image loads in 1 and 3, and the
        // full game load in 12.
        if (integrityTag1 == LoadingCanvas.guardTable[1]) {
            // Pause (8) is left out so previousState keeps the state active when the game was
            // paused.
            if (state != 8) {
                previousState = state;
            }
            if (state == 3) {
                storyReached = false;
            }
            if (state == 13) {
                storyReached = true;
            }
            switch (state) {
                // Frames 0 to 19 show the first splash image and 20 to 39 the second; at frame 40
                // the music prompt starts, and because frameCounter is incremented after that
                // switch too, the prompt begins with it at 1.
                case 0:
                    if (frameCounter < 20) {
                        // Each image is loaded only on the first frame of its window, and the
                        // reference to the previous image is dropped before the new one is read.
                        if (frameCounter == 0) {
                            if (splashImage != null) {
                                splashImage = null;
                            }
                            if (splashImage == null) {
                                splashImage = resources.loadImage("/sp");
                            }
                        }
                    } else if (frameCounter < 40) {
                        if (frameCounter == 20) {
                            if (splashImage != null) {
                                splashImage = null;
                            }
                            if (splashImage == null) {
                                splashImage = resources.loadImage("/cp");
                            }
                        }
                    } else {
                        state = 2;
                        frameCounter = 0;
                        splashImage = null;
                        resources.collectGarbage();
                    }
                    frameCounter++;
                    break;
                case 1:
                	
                    // The flag limits the logo load to the first tick of state 1; the four
                    // numbered logo frames are loaded together with the main logo image.
                    if (needLogoLoad) {
                        needLogoLoad = false;
                        																		  
                        if (logoImage != null) {
                        	logoImage = null;
                        }
                        if (logoImage == null) {
                        	logoImage =			   resources.loadImage("/gameLogo");
                	    }
                        for (int i = 0; i < 4; i++) {
                            if (logoFrames[i] != null) {
                                logoFrames[i] = null;
                            }
                            if (logoFrames[i] == null) {
                                logoFrames[i] = resources.loadImage("/gameLogo" + i);
                            }
                        }                        
                    }
                    break;
                case 2:
                	break;
                case 3:
                    // Loads the four menu images and reloads the logo once; the frameCounter == 0
                    // test passes after the logo screen because handleKey zeroes frameCounter when
                    // leaving it.
                    if (needMenuLoad) {
                        needMenuLoad = false;
                        if (frameCounter == 0) {
                            if (menuBackground != null) {
                                menuBackground = null;
                            }
                            if (menuBackground == null) {
                                menuBackground = resources.loadImage("/menu");
                            }
                            if (menuFrame != null) {
                                menuFrame = null;
                            }
                            if (menuFrame == null) {
                                menuFrame = resources.loadImage("/menu1");
                            }
                            if (cursorImage != null) {
                                cursorImage = null;
                            }
                            if (cursorImage == null) {
                                cursorImage = resources.loadImage("/menu2");
                            }
                            if (fontImage != null) {
                                fontImage = null;
                            }
                            if (fontImage == null) {
                                fontImage = resources.loadImage("/zi");
                            }
                            if (logoImage != null) {
                                logoImage = null;
                            }
                            if (logoImage == null) {
                                logoImage = resources.loadImage("/gameLogo");
                            }
                        }
                    }
                    break;
                case 4:
                    break;
                case 5:
                    break;
                case 6:
                    break;
                case 7:
                    break;
                case 8:
                    break;
                case 9:
                    break;
                case 10:
                    break;
                case 11:
                    break;
                case 12:
                    // restartGame runs from the tick while state is 12 and switches the state to
                    // 15, so it runs once per game start; control then falls into case 13, which
                    // only breaks.
                    restartGame();
                case 13:
                    break;
                case 14:
                	break;
                case 15:
                    break;
                case 16:
                	break;

            }
        }
    }
    // 状态11：游戏通关
    public final void paintCredits(Graphics graphics) {
        // Two scrolling blocks in turn: prologueLines move with scrollOffset, and once their last
        // line has passed the top, endingLines move with scrollY; when both have cleared, the
        // state returns to the main menu.
        if (integrityTag0 == LoadingCanvas.guardTable[0]) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);

            // ===== 第一段 =====
            if (screenInfo.height + prologueLines.length * lineHeight + scrollOffset > 0) {
                // Once this test fails it keeps failing, because scrollOffset is no longer
                // changed, so every later frame falls through to the second block.
                scrollOffset -= scrollSpeed;

                // 使用白色绘制居中文字
                paintScrollingLines(graphics, prologueLines, screenInfo.width / 2, screenInfo.height, lineHeight, 255, 255, 255);
                return;
            }

            // ===== 第二段 =====
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);

            // endingLines has 61 lines, so with lineHeight 25 this block clears when scrollY
            // reaches -(height + 1525).
            if (screenInfo.height + endingLines.length * lineHeight + scrollY > 0) {
                scrollY -= scrollSpeed;

                // 结局文字用白色绘制
                graphics.setColor(255, 255, 255);
                // Drawn here rather than through paintScrollingLines because that helper adds
                // scrollOffset, which belongs to the first block.
                for (int i = 0; i < endingLines.length; i++) {
					graphics.drawString(endingLines[i], screenInfo.width / 2, screenInfo.height + i * lineHeight + scrollY, Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				// 滚动结束后回到主菜单
				state = 3;
			}
		}
	}

    // ================== 暂停游戏并停止音乐 ==================
	public final void pauseGame() {
        // Switches to the pause state and stops the player if it is running, but leaves
        // musicPlaying set, so the resume key in handleKey restarts the music only when it was
        // switched on.
        if (integrityTag3 == LoadingCanvas.guardTable[3]) {
            state = 8;
            if (music.getState() == Player.STARTED) {
				try {
					music.stop();
				} catch (Exception e) {
					resources.log("挂起的时候.关闭音乐出错! " + e);
				}
			}
		}
	}
    // ================== 停止音乐（画布隐藏时） ==================
	public final void stopMusic() {
        // Only a running player is stopped; a failure to stop is logged and otherwise ignored.
        if (integrityTag3 == LoadingCanvas.guardTable[3]) {
            // state and musicPlaying are left unchanged.
            if (music.getState() == Player.STARTED) {
				try {
					music.stop();
				} catch (Exception e) {
					resources.log("隐藏的时候.关闭音乐出错! " + e);
				}
			}
		}
	}
    // ================== 按键总入口 ==================
	public final void handleKey(int key) {
        // Key codes used: -1 and -2 move menu cursors up and down, -5 and KEY_NUM5 confirm, and -6
        // and -7 are the soft keys that open the in-game menu and pause during the story. Each
        // state reacts only to the keys listed in its case.
        if (integrityTag6 == LoadingCanvas.guardTable[6]) {
            switch (state) {
                case 0:
                    break;
                case 1:
                    // Any key leaves the logo; frameCounter is zeroed so updateScene's menu load,
                    // which checks for frame 0, runs on its first tick.
                    state = 3;
                    frameCounter = 0;
                    break;
                case 2:
                    switch (key) {
                        case -6:
                            // A start is attempted only when the player is not already STARTED; a
                            // failed start is logged and musicPlaying is still set to true.
                            if (music.getState() != Player.STARTED) {
                                try {
                                    music.start();
                                } catch (Exception e) {
                                    resources.log("提示是否开启音乐的时候. 选择开启. 出错! " + e);
                                }
                            }
                            musicPlaying = true;
                            state = 1;
                            break;
                        case -7:
                            if (music.getState() == Player.STARTED) {
                                try {
                                    music.stop();
                                } catch (Exception e) {
                                    resources.log("提示是否开启音乐的时候. 选择不开启. 出错! " + e);
                                }
                            }
                            musicPlaying = false;
                            state = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (key) {
                        case -1:
                            // Up wraps from the first row (0) to the last (4), and down wraps from
                            // 4 back to 0.
                            if (menuCursor > 0) {
                                menuCursor--;
                            } else {
                                menuCursor = 4;
                            }
                            break;
                        case -2:
                            if (menuCursor < 4) {
                                menuCursor++;
                            } else {
                                menuCursor = 0;
                            }
                            break;
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Cursor 0 starts a game through the loading state, 1 to 3 open
                            // settings, help and about, and 4 exits; settings and help open with
                            // the cursor at 0, while about and exit keep it at 3 and 4.
                            if (menuCursor == 0) {
                                state = 12;
                                menuCursor = 0;
                            } else if (menuCursor == 1) {
                                state = 4;
                                menuCursor = 0;
                            } else if (menuCursor == 2) {
                                state = 5;
                                menuCursor = 0;
                            } else if (menuCursor == 3) {
                                state = 6;
                            } else if (menuCursor == 4) {
                                state = 7;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (key) {
                        case -1:
                            // The settings list has two rows, so both directions wrap between 0
                            // and 1.
                            if (menuCursor > 0) {
                                menuCursor--;
                            } else {
                                menuCursor = 1;
                            }
                            break;
                        case -2:
                            if (menuCursor < 1) {
                                menuCursor++;
                            } else {
                                menuCursor = 0;
                            }
                            break;
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Row 0 switches music on and row 1 off; either way the screen returns
                            // to the menu it was opened from, with the cursor on row 1, the
                            // Settings row of both menus.
                            if (menuCursor == 0) {
                                if (music.getState() != Player.STARTED) {
                                    try {
                                        music.start();
                                    } catch (Exception e) {
                                        resources.log("提示是否开启音乐的时候. 选择开启. 出错! " + e);
                                    }
                                }
                                musicPlaying = true;
                                if (storyReached) {
                                    state = 9;
                                    menuCursor = 1;
                                } else {
                                    state = 3;
                                    menuCursor = 1;
                                }
                            } else if (menuCursor == 1) {
                                if (music.getState() == Player.STARTED) {
                                    try {
                                        music.stop();
                                    } catch (Exception e) {
                                        resources.log("提示是否开启音乐的时候. 选择不开启. 出错! " + e);
                                    }
                                }
                                musicPlaying = false;
                                if (storyReached) {
                                    state = 9;
                                    menuCursor = 1;
                                } else {
                                    state = 3;
                                    menuCursor = 1;
                                }
                            }
                            break;
                        // The right soft key leaves settings without changing the music.
                        case -7:
                            if (storyReached) {
                                state = 9;
                                menuCursor = 1;
                            } else {
                                state = 3;
                                menuCursor = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (key) {
                        case -7:
                            // Returning from help puts the cursor on row 2, the Help row of both
                            // menus.
                            if (storyReached) {
                                state = 9;
                                menuCursor = 2;
                            } else {
                                state = 3;
                                menuCursor = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (key) {
                        case -7:
                            // On the in-game path menuCursor is not set here; it still holds 3,
                            // since selecting about leaves it unchanged.
                            if (storyReached) {
                                state = 9;
                            } else {
                                state = 3;
                                menuCursor = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    break;
                case 8:
                    switch (key) {
                        case -7:
                            // Returns to the state recorded before the pause and restarts the
                            // player only if music was switched on; other keys do nothing while
                            // paused.
                            state = previousState;

                            if (musicPlaying && music.getState() != Player.STARTED) {
								try {
									music.start();
								} catch (Exception e) {
									resources.log("暂停恢复后.开启音乐出错.! " + e);
								}
							}
							break;
					}
					break;
                case 9:
                    switch (key) {
                        // 上箭头
                        case -1:
                            if (menuCursor > 0) {
                                menuCursor--;
                            } else {
                                menuCursor = 4;
                            }
                            break;
                        // 下箭头
                        case -2:
                            if (menuCursor < 4) {
                                menuCursor++;
                            } else {
                                menuCursor = 0;
                            }
                            break;
                        // 方向键中键 / 5
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Same actions as the main menu, except that row 0 resumes the story
                            // instead of starting a new game.
                            if (menuCursor == 0) {
                                state = 13; // 游戏继续剧情
                                menuCursor = 0;
                            } else if (menuCursor == 1) {
                                state = 4; // 设置
                                menuCursor = 0;
                            } else if (menuCursor == 2) {
                                state = 5; // 帮助
                                menuCursor = 0;
                            } else if (menuCursor == 3) {
                                state = 6; // 关于
                            } else if (menuCursor == 4) {
                                state = 7;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    break;
                case 11:
                    break;
                case 12:
                    break;
                case 13:
                    // The soft keys switch to the menu or the pause first, and the same key is
                    // still passed to the story and choice handlers below.
                    switch (key) {
                        // 菜单键
                        case -6:
                            state = 9;
                            break;
                        // 暂停键
                        case -7:
                            state = 8;
                            break;
                    }
                    handleStoryKey(key);		// 处理剧情对话的按键逻辑
                    // Column 7 = 0 marks a first-level row, column 8 = 0 a second-level one,
                    // otherwise third-level; the matching selection field is passed as the index
                    // to move or confirm.
                    if (script[scriptIndex][7] == 0) {
                        handleChoiceKey(key, choiceIndex);
                    } else if (script[scriptIndex][8] == 0) {
                        handleChoiceKey(key, choiceIndex2);
                    } else {
                        System.out.println("key");
                        handleChoiceKey(key, choiceIndex3);
                    }
                    break;
                case 15:
                    // 传说文本
                    switch (key) {
                        // The right soft key skips the rest of the legend; scrollOffset is reset
                        // so the next scrolling screen starts from 0.
                        case -7:
                            scrollOffset = 0;
                            state = 16;
                            break;
                        default:
                            break;
                    }

                    break;
                case 16:
                    // 回忆画面
                    break;
            }
        }
    }

    // ================== 剧情键盘处理 ==================
    public final void handleStoryKey(int key) {
        // Handles confirm keys on the current entry: choice rows are left to handleChoiceKey,
        // narration advances at once along the branch picked at the first level, and speaker rows
        // only mark the line as confirmed.
        if (integrityTag2 == LoadingCanvas.guardTable[2]) {
            // Any key after the second-to-last entry ends the scene, unless a soft key has
            // already opened the in-game menu or the pause. The check uses script.length,
            // while the branch walks below use chapterLengths, and the two are equal because the
            // table is built from it.
            if (state == 13 && scriptIndex + 2 >= script.length) {
                state = 14;
            } else if (script[scriptIndex][0] == 10) {
                // 进入选项选择
            } else {
                // Confirm advances narration (types 8 and 9) at once. For a speaker it only sets
                // lineConfirmed, and only once the image has fully slid in. The actual advance then
                // happens in paintSpeakerExit while the speaker slides out.
                switch (key) {
                    // 确定键
                    case -5:
                    case Canvas.KEY_NUM5:
                        // 旁白行：直接推进剧情
                        if (script[scriptIndex][0] == 8 || script[scriptIndex][0] == 9 || script[scriptIndex][0] == 10) {
                            // With no first-level option taken, the next entry is simply two rows
                            // on, or the scene ends when no entry is left.
                            if (choiceIndex == 0) {
                                if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                                    scriptIndex += 2;
                                } else {
                                    state = 14;
                                }
                            } else if (choiceIndex == 1) {
                                // Walks past rows of other options: it stops on a row tagged 1 or
                                // 0 in column 2 that is first- or second-level, hands over to
                                // advanceToBranch when a second-level option is set and the row
                                // carries a column 7 tag, and otherwise stops at the next choice
                                // row.
                                while (true) {
                                    if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                                        scriptIndex += 2;
                                        if ((script[scriptIndex][2] == 1 || script[scriptIndex][2] == 0) && (script[scriptIndex][7] == 0 || script[scriptIndex][8] == 0)) {
                                            break;
                                        }
                                        if (choiceIndex2 != 0 && script[scriptIndex][7] != 0) {
                                            advanceToBranch();
                                            break;
                                        }
                                        if (script[scriptIndex][0] != 10) {
                                            continue;
                                        }
                                        break;
                                    }
                                    // Reached only when no rows remain, since every path inside
                                    // the if above breaks or continues.
                                    state = 14;
                                    break;
                                }
                            } else if (choiceIndex == 2) {
                                // Same walk for option 2, but landing in a second-level branch
                                // also adds columns 5 to 7 of the resulting row to affection, and
                                // only a first-level choice row (column 7 = 0) stops the walk.
                                while (true) {
                                    if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                                        scriptIndex += 2;
                                        if ((script[scriptIndex][2] == 2 || script[scriptIndex][2] == 0) && (script[scriptIndex][7] == 0 || script[scriptIndex][8] == 0)) {
                                            break;
                                        }
                                        if (choiceIndex2 != 0 && script[scriptIndex][7] != 0) {
                                            advanceToBranch();
                                            affection[0] += script[scriptIndex][5];
                                            affection[1] += script[scriptIndex][6];
                                            affection[2] += script[scriptIndex][7];
                                            break;
                                        }
                                        if (script[scriptIndex][0] == 10 && script[scriptIndex][7] == 0) {
                                            break;
                                        }
                                        continue;
                                    }
                                    state = 14;
                                    break;
                                }
                            } else if (choiceIndex == 3) {
                                // Same walk for option 3, with the first-level choice-row stop and
                                // without the affection update.
                                while (true) {
                                    if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                                        scriptIndex += 2;
                                        if ((script[scriptIndex][2] == 3 || script[scriptIndex][2] == 0) && (script[scriptIndex][7] == 0 || script[scriptIndex][8] == 0)) {
                                            break;
                                        }
                                        if (choiceIndex2 != 0 && script[scriptIndex][7] != 0) {
                                            advanceToBranch();
                                            break;
                                        }
                                        if (script[scriptIndex][0] == 10 && script[scriptIndex][7] == 0) {
                                            break;
                                        }
                                        continue;
                                    }
                                    state = 14;
                                    break;
                                }
                            }
                            // Cleared after a narration advance so the next speaker row starts in
                            // its slide-in phase.
                            lineConfirmed = false;
                        } else if (script[scriptIndex][1] >= speakerImages[script[scriptIndex][0]].getWidth()) {
                            // 角色已完全进场，确认当前行
                            lineConfirmed = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    // ================== 选项键盘处理 ==================
    public final void handleChoiceKey(int key, int index) {
        // index is a copy of the selection field for the current choice level; the key cases
        // change both the field and this copy, and the copy then sets the highlight. Confirm with
        // index 0, nothing highlighted yet, does nothing.
        if (integrityTag6 == LoadingCanvas.guardTable[6]) {
            // Keys reach the options only after paintDialogue has drawn them, which also
            // guarantees choiceCount belongs to this block.
            if (choiceShown) {
                switch (key) {
                    // 确定键
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The walk taken is chosen by choiceIndex, the first-level field,
                        // whichever level the confirmed choice is; second- and third-level picks
                        // act through advanceToBranch once the walk meets rows tagged in column 7.
                        if (index != 0) {
                            // 处理不同选项的分支逻辑
                            if (choiceIndex == 1) {
                                // With no second-level pick, option 1 stops at the first
                                // non-choice row tagged 1 or 0 in column 2 with column 7 = 0 and
                                // adds its columns 5 to 7 to affection; e.g. 3 and -1 in columns 5
                                // and 6 raise affection[0] by 3 and lower affection[1] by 1. With
                                // a second-level pick it stops at a non-choice row tagged 1 or 0
                                // without adding, or follows a column 7 tag into advanceToBranch
                                // and adds the values of the row it ends on.
                                while (true) {
                                    if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                                        scriptIndex += 2;
                                        if (choiceIndex2 != 0 && (script[scriptIndex][2] == 1 || script[scriptIndex][2] == 0) && script[scriptIndex][0] != 10) {
                                            break;
                                        }
                                        if (choiceIndex2 == 0) {
                                            if ((script[scriptIndex][2] == 1 || script[scriptIndex][2] == 0) && script[scriptIndex][7] == 0 && script[scriptIndex][0] != 10) {
                                                affection[0] += script[scriptIndex][5];
                                                affection[1] += script[scriptIndex][6];
                                                affection[2] += script[scriptIndex][7];
                                                break;
                                            }
                                        } else if (script[scriptIndex][7] != 0) {
                                            advanceToBranch();
                                            affection[0] += script[scriptIndex][5];
                                            affection[1] += script[scriptIndex][6];
                                            affection[2] += script[scriptIndex][7];
                                            break;
                                        }
                                        continue;
                                    }
                                    state = 14;
                                    break;
                                }
                            } else if (choiceIndex == 2) {
                                // Option 2 stops at the first non-choice row tagged 2 or 0 in
                                // column 2, or follows a column 7 tag into advanceToBranch when a
                                // second-level option is set; affection is not changed here.
                                while (true) {
                                    if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                                        scriptIndex += 2;
                                        if ((script[scriptIndex][2] == 2 || script[scriptIndex][2] == 0) && script[scriptIndex][0] != 10) {
                                            break;
                                        }
                                        if (choiceIndex2 == 0) {
                                            if ((script[scriptIndex][2] == 2 || script[scriptIndex][2] == 0) && script[scriptIndex][7] == 0 && script[scriptIndex][0] != 10) {
                                                break;
                                            }
                                        } else if (script[scriptIndex][7] != 0) {
                                            advanceToBranch();
                                            break;
                                        }
                                        continue;
                                    }
                                    state = 14;
                                    break;
                                }
                            } else if (choiceIndex == 3) {
                                // Option 3 follows the same rules as option 1 with tag 3,
                                // including the affection update.
                                while (true) {
                                    if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                                        scriptIndex += 2;
                                        if (choiceIndex2 != 0 && (script[scriptIndex][2] == 3 || script[scriptIndex][2] == 0) && script[scriptIndex][0] != 10) {
                                            break;
                                        }
                                        if (choiceIndex2 == 0) {
                                            if ((script[scriptIndex][2] == 3 || script[scriptIndex][2] == 0) && script[scriptIndex][7] == 0 && script[scriptIndex][0] != 10) {
                                                affection[0] += script[scriptIndex][5];
                                                affection[1] += script[scriptIndex][6];
                                                affection[2] += script[scriptIndex][7];
                                                break;
                                            }
                                        } else if (script[scriptIndex][7] != 0) {
                                            advanceToBranch();
                                            affection[0] += script[scriptIndex][5];
                                            affection[1] += script[scriptIndex][6];
                                            affection[2] += script[scriptIndex][7];
                                            break;
                                        }
                                        continue;
                                    }
                                    state = 14;
                                    break;
                                }
                            }
                        }
                        break;
                    // 上方向键
                    case -1:
                        // Up: above 1 the field of the current level steps back by one; from 1, or
                        // from 0 with nothing highlighted, it wraps to the last option,
                        // choiceCount.
                        if (index != 0) {
                            if (index > 1) {
                                if (script[scriptIndex][7] == 0) {
                                    choiceIndex--;
                                    index--;
                                } else if (script[scriptIndex][8] == 0) {
                                    choiceIndex2--;
                                    index--;
                                } else {
                                    choiceIndex3--;
                                    index--;
                                }
                            } else if (script[scriptIndex][7] == 0) {
                                choiceIndex = (byte) choiceCount;
                                index = (byte) choiceCount;
                            } else if (script[scriptIndex][8] == 0) {
                                choiceIndex2 = (byte) choiceCount;
                                index = (byte) choiceCount;
                            } else {
                                choiceIndex3 = (byte) choiceCount;
                                index = (byte) choiceCount;
                            }
                        } else if (script[scriptIndex][7] == 0) {
                            choiceIndex = (byte) choiceCount;
                            index = (byte) choiceCount;
                        } else if (script[scriptIndex][8] == 0) {
                            choiceIndex2 = (byte) choiceCount;
                            index = (byte) choiceCount;
                        } else {
                            choiceIndex3 = (byte) choiceCount;
                            index = (byte) choiceCount;
                        }
                        break;
                    // 下方向键
                    case -2:
                        // Down: below choiceCount the field steps forward; at choiceCount it wraps
                        // to 1, and from 0 it goes to option 1. E.g. with 3 options, down from 3
                        // gives 1 and up from 1 gives 3.
                        if (index != 0) {
                            if (index < choiceCount) {
                                if (script[scriptIndex][7] == 0) {
                                    choiceIndex++;
                                    index++;
                                } else if (script[scriptIndex][8] == 0 && script[scriptIndex][7] != 0) {
                                    choiceIndex2++;
                                    index++;
                                } else if (script[scriptIndex][8] != 0 && script[scriptIndex][7] != 0) {
                                    choiceIndex3++;
                                    index++;
                                }
                            } else if (script[scriptIndex][7] == 0) {
                                choiceIndex = 1;
                                index = 1;
                            } else if (script[scriptIndex][8] == 0) {
                                choiceIndex2 = 1;
                                index = 1;
                            } else {
                                choiceIndex3 = 1;
                                index = 1;
                            }
                        } else if (script[scriptIndex][7] == 0) {
                            choiceIndex = 1;
                            index = 1;
                        } else if (script[scriptIndex][7] != 0 && script[scriptIndex][8] == 0) {
                            choiceIndex2 = 1;
                            index = 1;
                        } else if (script[scriptIndex][7] != 0 && script[scriptIndex][8] != 0) {
                            choiceIndex3 = 1;
                            index = 1;
                        }
                        break;
                }
                // 高亮显示计算
                if (index == 0) {
                    highlightOffset = 2;
                    highlightHeight = -2;
                } else if (index == 1) {
                    highlightOffset = 0;
                    highlightHeight = 0;
                } else if (index == 2) {
                    highlightOffset = 2;
                    highlightHeight = 0;
                } else if (index == 3) {
                    highlightOffset = 4;
                    highlightHeight = 0;
                }
            }
        }
    }
    // ================== 剧情跳转 ==================
    public final void advanceToBranch() {
        if (integrityTag5 == LoadingCanvas.guardTable[5]) {
            // Walk to the first non-choice row tagged with the chosen second-level option (or 0 in
            // column 7) whose column 8 matches choiceIndex3. If a third-level choice is active,
            // the rest of the walk is handed to advanceToSubBranch.
            if (choiceIndex2 == 1) {
                // The do-while repeats until it reaches a third-level choice row of this branch
                // (type 10, column 8 nonzero, column 7 = 1), where the walk stops so that choice
                // is shown.
                do {
                    // 结束剧情
                    if (scriptIndex + 2 >= chapterLengths[chapter][scene][0]) {
                        state = 14;
                        break;
                    }
                    scriptIndex += 2;
                    if (script[scriptIndex][7] == 1 && script[scriptIndex][0] != 10 && script[scriptIndex][8] == choiceIndex3) {
                        break;
                    }
                    if ((script[scriptIndex][7] == 1 || script[scriptIndex][7] == 0) && script[scriptIndex][0] != 10 && script[scriptIndex][8] == choiceIndex3) {
                        break;
                    }
                    // With a third-level pick already made, the first row carrying a column 8 tag
                    // hands the rest of the walk to advanceToSubBranch.
                    if (choiceIndex3 != 0) {
                        if (script[scriptIndex][8] != 0) {
                            advanceToSubBranch();
                            break;
                        }
                    } else if (script[scriptIndex][7] == 0 && script[scriptIndex][0] != 10) {
                        // Without a third-level pick, a shared non-choice row (column 7 = 0) also
                        // ends the walk.
                        break;
                    }
                } while (script[scriptIndex][0] != 10 || script[scriptIndex][8] == 0 || script[scriptIndex][7] != 1);
            }
            // Option 2 repeats the same walk with tag 2 in column 7.
            if (choiceIndex2 == 2) {
                do {
                    // 结束剧情
                    if (scriptIndex + 2 >= chapterLengths[chapter][scene][0]) {
                        state = 14;
                        break;
                    }
                    scriptIndex += 2;
                    if (script[scriptIndex][7] == 2 && script[scriptIndex][0] != 10 && script[scriptIndex][8] == choiceIndex3) {
                        break;
                    }
                    if ((script[scriptIndex][7] == 2 || script[scriptIndex][7] == 0) && script[scriptIndex][0] != 10 && script[scriptIndex][8] == choiceIndex3) {
                        break;
                    }
                    if (choiceIndex3 != 0) {
                        if (script[scriptIndex][8] != 0) {
                            advanceToSubBranch();
                            break;
                        }
                    } else if (script[scriptIndex][7] == 0 && script[scriptIndex][0] != 10) {
                        break;
                    }
                } while (script[scriptIndex][0] != 10 || script[scriptIndex][8] == 0 || script[scriptIndex][7] != 2);
            }
            // Option 3 uses an explicit loop with returns but stops on the same conditions,
            // including this branch's third-level choice row.
            if (choiceIndex2 == 3) {
                while (true) {
                    if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                        scriptIndex += 2;
                        if (script[scriptIndex][7] == 3 && script[scriptIndex][0] != 10 && script[scriptIndex][8] == choiceIndex3) {
                            return;
                        }
                        if ((script[scriptIndex][7] == 3 || script[scriptIndex][7] == 0) && script[scriptIndex][0] != 10 && script[scriptIndex][8] == choiceIndex3) {
                            return;
                        }
                        if (choiceIndex3 != 0) {
                            if (script[scriptIndex][8] != 0) {
                                advanceToSubBranch();
                                return;
                            }
                        } else if (script[scriptIndex][7] == 0 && script[scriptIndex][0] != 10) {
                            return;
                        }
                        if (script[scriptIndex][0] == 10 && script[scriptIndex][8] != 0 && script[scriptIndex][7] == 3) {
                            return;
                        }
                        continue;
                    }
                    // 结束剧情
                    state = 14;
                    return;
                }
            }
        }
    }
    // ================== 分支跳转 ==================
    public final void advanceToSubBranch() {
        // Steps two rows at a time to the next non-choice row whose column 8 equals choiceIndex3,
        // ending the scene if none remains; e.g. with choiceIndex3 = 2, rows with 0, 1 or 3 in
        // column 8 and all choice rows are skipped.
        if (integrityTag7 == LoadingCanvas.guardTable[7]) {
            if (choiceIndex3 == 1) {
                do {
                    // 结束剧情
                    if (scriptIndex + 2 >= chapterLengths[chapter][scene][0]) {
                        state = 14;
                        break;
                    }
                    scriptIndex += 2;
                } while (script[scriptIndex][8] != 1 || script[scriptIndex][0] == 10);
            }
            if (choiceIndex3 == 2) {
                do {
                    // 结束剧情
                    if (scriptIndex + 2 >= chapterLengths[chapter][scene][0]) {
                        state = 14;
                        break;
                    }
                    scriptIndex += 2;
                } while (script[scriptIndex][8] != 2 || script[scriptIndex][0] == 10);
            }
            if (choiceIndex3 == 3) {
                while (true) {
                    if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                        scriptIndex += 2;
                        if (script[scriptIndex][8] == 3 && script[scriptIndex][0] != 10) {
                            return;
                        }
                        continue;
                    }
                    // 结束剧情
                    state = 14;
                    return;
                }
            }
        }
    }
    // ================== 绘制窗口边框（带纹理） ==================
    public final void paintWindowFrame(Graphics graphics, int x0, int y0, int width, int height) {
        // Tiles a box from the 3 by 3 skin with cell size c, a third of frameImages[0]'s width and
        // height, while frameRects cut fixed 40-pixel cells, so placement and cut agree for a 120
        // by 120 skin. Fill, corners and edges are drawn in that order, so corners and edges cover
        // any fill beneath them.
        if (integrityTag2 == LoadingCanvas.guardTable[2]) {
            // 尺寸足够大时绘制内部纹理
            if (width >= frameImages[0].getWidth() / 3 * 2 && height >= frameImages[0].getHeight() / 3 * 2) {
                // 填充中间区域的纹理
                for (int col = 0; col < (width / (frameImages[0].getWidth() / 3) - 2) / 2 + 1; col++) {
                    // Each loop runs (size / c - 2) / 2 + 1 times and places cells from both ends
                    // toward the middle, so an odd count is still covered. With width 240 and c
                    // 40: 6 - 2 = 4, 4 / 2 + 1 = 3 columns, at offsets 40, 80, 120 from the left
                    // and 160, 120, 80 from the right.
                    for (int row = 0; row < (height / (frameImages[0].getHeight() / 3) - 2) / 2 + 1; row++) {
                        // 从左上向内填充
                        resources.drawFrameFromBytes(graphics, frameImages[0],
                            x0 + frameImages[0].getWidth() / 3 + col * frameImages[0].getWidth() / 3,
                            y0 + frameImages[0].getHeight() / 3 + row * frameImages[0].getHeight() / 3,
                            frameRects[4],
                            Graphics.TOP | Graphics.LEFT);


                        // 从右上向内填充
                        resources.drawFrameFromBytes(graphics, frameImages[0],
                            x0 + width - 2 * frameImages[0].getWidth() / 3 - col * (frameImages[0].getWidth() / 3),
                            y0 + frameImages[0].getHeight() / 3 + row * frameImages[0].getHeight() / 3,
                            frameRects[4],
                            Graphics.TOP | Graphics.LEFT);

                        // 从右下向内填充
                        resources.drawFrameFromBytes(graphics, frameImages[0],
                            x0 + width - frameImages[0].getWidth() / 3 - frameImages[0].getWidth() / 3 - col * frameImages[0].getWidth() / 3,
                            y0 + height - frameImages[0].getHeight() / 3 - frameImages[0].getHeight() / 3 - row * frameImages[0].getHeight() / 3,
                            frameRects[4],
                            Graphics.TOP | Graphics.LEFT);

                        // 从左下向内填充
                        resources.drawFrameFromBytes(graphics, frameImages[0],
                            x0 + frameImages[0].getWidth() / 3 + col * frameImages[0].getWidth() / 3,
                            y0 + height - frameImages[0].getHeight() / 3 - frameImages[0].getHeight() / 3 - row * frameImages[0].getHeight() / 3,
                            frameRects[4],
                            Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // ---- 绘制四个角 ----
            // 左上角
            resources.drawFrameFromBytes(graphics, frameImages[0], x0, y0, frameRects[0], Graphics.TOP | Graphics.LEFT);

            // 右上角
            resources.drawFrameFromBytes(graphics, frameImages[0], x0 + width - frameImages[0].getWidth() / 3, y0, frameRects[2], Graphics.TOP | Graphics.LEFT);

            // 左下角
            resources.drawFrameFromBytes(graphics, frameImages[0], x0, y0 + height - frameImages[0].getHeight() / 3, frameRects[6], Graphics.TOP | Graphics.LEFT);

            // 右下角
            resources.drawFrameFromBytes(graphics, frameImages[0], x0 + width - frameImages[0].getWidth() / 3, y0 + height - frameImages[0].getHeight() / 3, frameRects[8], Graphics.TOP | Graphics.LEFT);

            // ---- 绘制上下边框 ----
            if (width >= frameImages[0].getWidth() / 3 * 2) {
                // Top and bottom edges use the same count as the fill and are only drawn when the
                // box is at least two cells wide.
                for (int col = 0; col < (width / (frameImages[0].getWidth() / 3) - 2) / 2 + 1; col++) {
                    // 上边框
                    resources.drawFrameFromBytes(graphics, frameImages[0],
                        x0 + frameImages[0].getWidth() / 3 + col * frameImages[0].getWidth() / 3,
                        y0,
                        frameRects[1],
                        Graphics.TOP | Graphics.LEFT);

                    // 上边框镜像
                    resources.drawFrameFromBytes(graphics, frameImages[0],
                        x0 + width - 2 * frameImages[0].getWidth() / 3 - col * frameImages[0].getWidth() / 3,
                        y0,
                        frameRects[1],
                        Graphics.TOP | Graphics.LEFT);
                }

                // 下边框
                for (int col = 0; col < (width / (frameImages[0].getWidth() / 3) - 2) / 2 + 1; col++) {
                    resources.drawFrameFromBytes(graphics, frameImages[0],
                        x0 + frameImages[0].getWidth() / 3 + col * frameImages[0].getWidth() / 3,
                        y0 + height - frameImages[0].getHeight() / 3,
                        frameRects[7],
                        Graphics.TOP | Graphics.LEFT);

                    // 下边框镜像
                    resources.drawFrameFromBytes(graphics, frameImages[0],
                        x0 + width - 2 * frameImages[0].getWidth() / 3 - col * frameImages[0].getWidth() / 3,
                        y0 + height - frameImages[0].getHeight() / 3,
                        frameRects[7],
                        Graphics.TOP | Graphics.LEFT);
                }
            }

            // ---- 绘制左右边框 ----
            if (height >= frameImages[0].getHeight() / 3 * 2) {
                // At least three cells tall gives tiled side edges; between two and three cells a
                // single side cell is centred at y0 + height / 2 - c / 2, and under two cells only
                // the corners are drawn on the sides.
                if (height >= frameImages[0].getHeight() / 3 * 3) {
                    // 左边框
                    for (int row = 0; row < (height / (frameImages[0].getHeight() / 3) - 2) / 2 + 1; row++) {
                        resources.drawFrameFromBytes(graphics, frameImages[0],
                            x0,
                            y0 + frameImages[0].getHeight() / 3 + row * frameImages[0].getHeight() / 3,
                            frameRects[3],
                            Graphics.TOP | Graphics.LEFT);

                        // 左边框镜像
                        resources.drawFrameFromBytes(graphics, frameImages[0],
                            x0,
                            y0 + height - 2 * frameImages[0].getHeight() / 3 - row * frameImages[0].getHeight() / 3,
                            frameRects[3],
                            Graphics.TOP | Graphics.LEFT);
                    }

                    // 右边框
                    for (int row = 0; row < (height / (frameImages[0].getHeight() / 3) - 2) / 2 + 1; row++) {
                        resources.drawFrameFromBytes(graphics, frameImages[0],
                            x0 + width - frameImages[0].getWidth() / 3,
                            y0 + frameImages[0].getHeight() / 3 + row * frameImages[0].getHeight() / 3,
                            frameRects[5],
                            Graphics.TOP | Graphics.LEFT);

                        // 右边框镜像
                        resources.drawFrameFromBytes(graphics, frameImages[0],
                            x0 + width - frameImages[0].getWidth() / 3,
                            y0 + height - 2 * frameImages[0].getHeight() / 3 - row * frameImages[0].getHeight() / 3,
                            frameRects[5],
                            Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // 只画一个左、右边框
                    resources.drawFrameFromBytes(graphics, frameImages[0],
                        x0,
                        y0 + height / 2 - frameImages[0].getHeight() / 3 / 2,
                        frameRects[3],
                        Graphics.TOP | Graphics.LEFT);

                    resources.drawFrameFromBytes(graphics, frameImages[0],
                        x0 + width - frameImages[0].getWidth() / 3,
                        y0 + height / 2 - frameImages[0].getHeight() / 3 / 2,
                        frameRects[5],
                        Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    // ====== 状态16：回忆画面 ======
    public final void paintMemories(Graphics graphics) {
        // Finished lines show through a clip over the first pageIndex rows, and the current row is
        // drawn again through a clip revealX pixels wide, so it appears from left to right. The
        // block is vertically centred: 7 lines of 25 pixels put its top at height / 2 - 87.
        if (integrityTag7 == LoadingCanvas.guardTable[7]) {
            // 判断是否播放结束
            if (pageIndex > memoryLines.length) {
                // Ends once pageIndex passes the number of lines, i.e. after 8 sweeps for 7 lines;
                // this frame is still painted, and the story shows from the next one.
                state = 13;
            }

            // 文字动画显示（从左到右逐渐露出）
            if (revealX < screenInfo.width) {
                // On a 240-pixel-wide screen a sweep takes 24 frames of growth plus one frame to
                // move on, 25 frames per line.
                revealX += 10;  // 每次增加10像素
            } else {
                pageIndex++;    // 下一行
                revealX = 0;
            }

            // 背景清黑
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);

            // 绘制已完全显示的行（居中显示）
            graphics.setClip(0,
                screenInfo.height / 2 - pageLineHeight * memoryLines.length / 2,
                screenInfo.width,
                pageLineHeight * pageIndex);

            // Both calls paint the whole array; the clip set just before each decides which part
            // appears.
            paintLines(graphics,
                memoryLines,
                screenInfo.width / 2,
                screenInfo.height / 2 - pageLineHeight * memoryLines.length / 2,
                pageLineHeight,
                255, 255, 255);  // 白色

            // 绘制正在露出的行（裁剪宽度逐渐扩展）
            graphics.setClip(0,
                screenInfo.height / 2 - pageLineHeight * memoryLines.length / 2 + pageIndex * pageLineHeight,
                0 + revealX,
                pageLineHeight);

            paintLines(graphics,
                memoryLines,
                screenInfo.width / 2,
                screenInfo.height / 2 - pageLineHeight * memoryLines.length / 2,
                pageLineHeight,
                255, 255, 255);  // 白色
        }
    }
    // ====== 通用文本绘制（居中）======
    public final void paintLines(Graphics graphics, String[] lines,
                                 int x, int y, int lineGap,
                                 int red, int green, int blue) {
        // Draws each line centred on x, lineGap pixels apart from y, in the given colour, then
        // sets black again for later drawing.
        if (integrityTag1 == LoadingCanvas.guardTable[1]) {
            graphics.setColor(red, green, blue);
            for (int index = 0; index < lines.length; index++) {
                graphics.drawString(lines[index], x, y + index * lineGap,
                        Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setColor(0x000000);
        }
    }
    // ====== 带滚动效果的绘制函数。======
    // 参数：graphics-画笔，lines-文本数组，x/y-坐标，lineGap-行间距，r,g,b-颜色
    public final void paintScrollingLines(
        Graphics graphics,
        String[] lines,
        int x,
        int y,
        int lineGap,
        int red,
        int green,
        int blue) {
        // Like paintLines, but each y is shifted by the shared scrollOffset field, so callers must
        // scroll through scrollOffset to use it.
        if (integrityTag5 == LoadingCanvas.guardTable[5]) {
            graphics.setColor(red, green, blue);

            for (int index = 0; index < lines.length; index++) {
                graphics.drawString(lines[index], x,
                    y + index * lineGap + scrollOffset,
                    Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setColor(0x000000);
        }
    }
    // ================== 状态14：场景过渡动画（收缩/展开）==================
    public final void paintChapterFade(Graphics graphics) {
        // Two-phase scene change. While shrinking, the background is drawn through a clip inset by
        // fadeOffset on every side until the inset reaches half the screen height; then come an
        // optional chapter-end caption, the choice of the next background, and expansion, after
        // which the next scene's data is loaded and the state becomes story or credits.
        if (integrityTag0 == LoadingCanvas.guardTable[0]) {
            if (shrinking) {	// 收缩阶段
                if (fadeOffset < screenInfo.height / 2) {
                    // On a 320-pixel-tall screen the inset goes 20, 40, ... 160, so shrinking
                    // takes 8 frames.
                    fadeOffset += 20;
                    // 黑色背景
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);
                    // 收缩的中心显示区域
                    graphics.setClip(
                        0 + fadeOffset,
                        0 + fadeOffset,
                        screenInfo.width - 2 * fadeOffset,
                        screenInfo.height - 2 * fadeOffset
                    );
                    // 在中心区域绘制背景
                    paintBackground(graphics);
                } else {
                    // 收缩结束，选择下一场景的背景
                    // 判断是否是本章最后一个场景
                    if (scene + 1 >= chapterLengths[chapter].length) {
                        // ===== 本章最后一个场景：先显示日期再设定背景 =====
                        if (fadeCounter < 20) {
                            // 绘制日期文字（7月10日等）
                            fadeCounter++;
                            // The grey is 255 - 12 * fadeCounter, from 243 on the first caption
                            // frame down to 15 on the twentieth; the day number shown is chapter +
                            // 10, so chapter 0 shows 10.
                            graphics.setColor(
                                255 - fadeCounter * 12,
                                255 - fadeCounter * 12,
                                255 - fadeCounter * 12
                            );
                            graphics.drawString(
                                "7月" + (chapter + 10) + "日",
                                screenInfo.width / 2,
                                screenInfo.height / 2 - 15,
                                Graphics.HCENTER | Graphics.TOP
                            );
							graphics.setColor(0x000000);
						} else {
							// The background is chosen from the scene that just ended, since
							// chapter and scene only advance after expansion; combinations not
							// listed leave backgroundIndex unchanged.
							shrinking = false;
							if ((chapter == 1 && scene == 0) || (chapter == 5 && scene == 1) || (chapter == 14 && scene == 0) || (chapter == 10 && scene == 0)) {
								backgroundIndex = 1;
							} else if ((chapter == 0 && scene == 1) || (chapter == 1 && scene == 2) || (chapter == 3 && scene == 0) || (chapter == 4 && scene == 0) || (chapter == 6 && scene == 0) || (chapter == 7 && scene == 1) || (chapter == 5 && scene == 0) || (chapter == 9 && scene == 0) || (chapter == 16 && scene == 0)) {
								backgroundIndex = 2;
							} else if ((chapter == 0 && scene == 0) || (chapter == 0 && scene == 3) || (chapter == 1 && scene == 1) || (chapter == 2 && scene == 0) || (chapter == 3 && scene == 2) || (chapter == 7 && scene == 0) || (chapter == 12 && scene == 0) || (chapter == 13 && scene == 0) || (chapter == 15 && scene == 0) || (chapter == 15 && scene == 1) || (chapter == 17 && scene == 0) || (chapter == 11 && scene == 0)) {
								backgroundIndex = 3;
							} else if ((chapter == 3 && scene == 1) || (chapter == 15 && scene == 2) || (chapter == 15 && scene == 3) || (chapter == 8 && scene == 0)) {
								backgroundIndex = 4;
							} else if ((chapter == 0 && scene == 2) || (chapter == 4 && scene == 1) || (chapter == 14 && scene == 2) || (chapter == 15 && scene == 4) || (chapter == 8 && scene == 1)) {
								backgroundIndex = 0;
							}
						}
                    } else {
						// Scenes that are not the last in their chapter skip the caption and apply
						// their own table at once; a few entries differ from the chapter-end
						// table.
						shrinking = false;
						if ((chapter == 1 && scene == 0) || (chapter == 5 && scene == 1) || (chapter == 14 && scene == 0) || (chapter == 10 && scene == 0) || (chapter == 3 && scene == 2)) {
							backgroundIndex = 1;
						} else if ((chapter == 0 && scene == 1) || (chapter == 1 && scene == 2) || (chapter == 3 && scene == 0) || (chapter == 4 && scene == 0) || (chapter == 6 && scene == 0) || (chapter == 7 && scene == 1) || (chapter == 5 && scene == 0) || (chapter == 9 && scene == 0) || (chapter == 16 && scene == 0)) {
							backgroundIndex = 2;
						} else if ((chapter == 0 && scene == 0) || (chapter == 0 && scene == 3) || (chapter == 1 && scene == 1) || (chapter == 2 && scene == 0) || (chapter == 7 && scene == 0) || (chapter == 12 && scene == 0) || (chapter == 13 && scene == 0) || (chapter == 15 && scene == 0) || (chapter == 15 && scene == 1) || (chapter == 17 && scene == 0) || (chapter == 11 && scene == 0) || (chapter == 14 && scene == 1)) {
							backgroundIndex = 3;
						} else if ((chapter == 3 && scene == 1) || (chapter == 15 && scene == 2) || (chapter == 15 && scene == 3) || (chapter == 8 && scene == 0)) {
							backgroundIndex = 4;
						} else if ((chapter == 0 && scene == 2) || (chapter == 4 && scene == 1) || (chapter == 14 && scene == 2) || (chapter == 15 && scene == 4) || (chapter == 8 && scene == 1) || (chapter == 14 && scene == 1)) {
							backgroundIndex = 0;
						}
					}
				}
			} else {	// 展开阶段
                if (fadeOffset > 0) {
					// Reset during expansion so the next chapter end shows its caption from the
					// first frame.
					fadeCounter = 0;
					fadeOffset -= 20;
				} else {
					// 展开结束，进入下一场景
					if (scene + 1 >= chapterLengths[chapter].length) {
						scene = 0;
						chapter++;
					} else {
						scene++;
					}

					// Resets the transition and story position and reloads script and text for the
					// new scene, the same way the constructor does.
					shrinking = true;
					scriptIndex = 0;
					fadeOffset = 0;
					storyLines = null;
					script = null;
					loadScenario("/GameRank" + chapter + "Scenario" + scene + ".dat");
					short[][] table = new short[chapterLengths[chapter][scene][0]][9];
					for (int i = 0; i < chapterLengths[chapter][scene][0]; i++) {
						for (int col = 0; col < 9; col++) {
							table[i][col] = scenarioBytes[i * 9 + col];
						}
					}
					script = table;
					storyLines = wrapText(readTextResource("/GameRank" + chapter + "Scenario" + scene + ".txt"), Font.SIZE_MEDIUM, 0, 320);
					// With 19 chapters, chapter + 2 > 19 holds only once chapter 18 has been
					// entered, so finishing chapter 17 starts the credits after chapter 18's data
					// has been loaded.
					if (chapter + 2 > chapterLengths.length) {
						// 游戏通关
						state = 11;
					} else {
						state = 13;
					}
				}
				// 绘制背景（居中展开）
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenInfo.width, screenInfo.height);
				// Every expansion frame, including the one that loads the new scene, draws the
				// background through the widening clip; backgroundIndex was already switched at
				// the end of shrinking.
				graphics.setClip(0 + fadeOffset, 0 + fadeOffset, screenInfo.width - 2 * fadeOffset, screenInfo.height - 2 * fadeOffset);
				paintBackground(graphics);

			}
		}
	}
 // ========================= 剧情对话绘制逻辑 =========================
    public final void paintDialogue(Graphics graphics, String[] lines, short[][] rows) {
        // Draws the current entry by row type: narration (8, and red 9) shows two text lines in
        // the bottom bar, a choice block (10) shows a framed option list with its highlight, and
        // speaker types 0 to 7 slide their image in and, once fully in, show their text. rows is
        // the script array, so column 1 written here is lasting animation state.
        if (integrityTag4 == LoadingCanvas.guardTable[4]) {		    
            if (rows[scriptIndex][0] != 0 && rows[scriptIndex][0] != 1 &&
                rows[scriptIndex][0] != 2 && rows[scriptIndex][0] != 3 &&
                rows[scriptIndex][0] != 4 && rows[scriptIndex][0] != 5 &&
                rows[scriptIndex][0] != 6 && rows[scriptIndex][0] != 7) {

                // ---------------- 旁白文字 ----------------
                if (rows[scriptIndex][0] == 8) {
                    paintBottomBar(graphics);

                    graphics.drawString(
                        lines[scriptIndex],
                        screenInfo.width / 2,
                        screenInfo.height - frameImages[1].getHeight() / 2 + 1,
                        Graphics.HCENTER | Graphics.BOTTOM
                    );
                    graphics.drawString(
                        lines[scriptIndex + 1],
                        screenInfo.width / 2,
                        screenInfo.height - frameImages[1].getHeight() / 2 + 1,
                        Graphics.HCENTER | Graphics.TOP
                    );

                    // When the next entry is a choice, that level's selection is set to 0 and the
                    // highlight hidden ahead of time, so the options first appear with nothing
                    // selected.
                    if (scriptIndex + 2 < script.length) {
                        if (script[scriptIndex + 2][0] == 10) {
                            // 默认第一个选项高亮
                            if (script[scriptIndex + 2][7] == 0) {
                                choiceIndex = 0;
                                highlightOffset = 2;
                                highlightHeight = -2;
                            } else if (script[scriptIndex + 2][7] != 0 &&
                                       script[scriptIndex + 2][8] == 0) {
                                choiceIndex2 = 0;
                                highlightOffset = 2;
                                highlightHeight = -2;
                            } else if (script[scriptIndex + 2][7] != 0 &&
                                       script[scriptIndex + 2][8] != 0) {
                                choiceIndex3 = 0;
                                highlightOffset = 2;
                                highlightHeight = -2;
                            }
                        }
                    }

                    // Cleared on every non-choice frame, which blocks handleChoiceKey until
                    // options are actually drawn.
                    choiceShown = false;
                    return;
                }

                // ---------------- 第九类文本显示 ----------------
                if (rows[scriptIndex][0] == 9) {
                    // Type 9 is type 8 in red, without the look-ahead to a following choice; black
                    // is restored afterwards.
                    graphics.setColor(255, 0, 0);
                    paintBottomBar(graphics);

                    graphics.drawString(
                        lines[scriptIndex],
                        screenInfo.width / 2,
                        screenInfo.height - frameImages[1].getHeight() / 2 + 1,
                        Graphics.HCENTER | Graphics.BOTTOM
                    );
                    graphics.drawString(
                        lines[scriptIndex + 1],
                        screenInfo.width / 2,
                        screenInfo.height - frameImages[1].getHeight() / 2 + 1,
                        Graphics.HCENTER | Graphics.TOP
                    );

                    graphics.setColor(0x000000);
                    choiceShown = false;
                    return;
                }

                // ---------------- 选项显示 ----------------
                if (rows[scriptIndex][0] == 10) {
                    int choiceOffset = 0;
                    int choiceCountTemp = 0;

                    // First pass counts the consecutive type-10 rows and frames them; the frame is
                    // redrawn larger for each row, and the last one, lineSpacing * (count + 1)
                    // tall and centred, is what remains. The loop needs a non-choice row after the
                    // block to stop on.
                    while (rows[scriptIndex][0] == 10) {
                        choiceCountTemp++;
                        paintWindowFrame(
                            graphics,
                            0,
                            screenInfo.height / 2 - lineSpacing * choiceCountTemp / 2,
                            screenInfo.width,
                            lineSpacing * choiceCountTemp + lineSpacing
                        );

                        choiceOffset = lineSpacing * choiceCountTemp / 2;
                        scriptIndex++;
                    }
                    // scriptIndex goes back to the block's first row, where the text pass and the
                    // key handlers expect it.
                    scriptIndex -= choiceCountTemp;

                    graphics.setColor(255, 119, 228);
                    // Highlight band across the options, inset by half a skin cell on each side;
                    // its top and height come from highlightOffset and highlightHeight.
                    graphics.fillRect(
                        frameImages[0].getWidth() / 6,
                        (screenInfo.height / 2 - choiceOffset - lineSpacing / 2) + lineSpacing + lineSpacing * highlightOffset + 3,
                        screenInfo.width - frameImages[0].getWidth() / 3,
                        lineSpacing * 2 + lineSpacing * highlightHeight
                    );

                    graphics.setColor(0, 0, 0);
                    int i = 0;
                    // Second pass draws each type-10 row's text lineSpacing apart; e.g. 4 rows
                    // with lineSpacing 20 give choiceOffset 40 and text at height / 2 - 30, - 10,
                    // + 10 and + 30.
                    while (rows[scriptIndex][0] == 10) {
                        i++;
                        graphics.drawString(
                            lines[scriptIndex],
                            screenInfo.width / 2,
                            (screenInfo.height / 2 - choiceOffset - lineSpacing / 2) + lineSpacing * i,
                            Graphics.HCENTER | Graphics.TOP
                        );
                        scriptIndex++;
                    }

                    // Each option spans two rows, so 4 rows make choiceCount 2.
                    choiceCount = i / 2;
                    scriptIndex -= i;
                    choiceShown = true;
                }
                return;
            }

            // ---------------- 角色对话行 ----------------
            if (!lineConfirmed && rows[scriptIndex][1] < speakerImages[rows[scriptIndex][0]].getWidth() &&
                scriptIndex != 0 && rows[scriptIndex][0] == rows[scriptIndex - 2][0]) {
                // A speaker who also spoke the previous entry appears already in place instead of
                // sliding in again.
                rows[scriptIndex][1] = (short) speakerImages[rows[scriptIndex][0]].getWidth();
            }

            // Types 0 and 1 enter from the left, x = progress - width, the others from the right,
            // x = screen width - progress; both end flush with their edge when progress equals the
            // image width. The y puts the image bottom imageOffsetY below the bar's top.
            if (rows[scriptIndex][0] == 0 || rows[scriptIndex][0] == 1) {
            	graphics.drawImage(
                    speakerImages[rows[scriptIndex][0]],
                    0 - speakerImages[rows[scriptIndex][0]].getWidth() + rows[scriptIndex][1],
                    (screenInfo.height - frameImages[1].getHeight()) - speakerImages[rows[scriptIndex][0]].getHeight() + imageOffsetY,
                    0
                );
            } else {
                // ---------------- 头像图片 ----------------
                graphics.drawImage(
                    speakerImages[rows[scriptIndex][0]],
                    screenInfo.width - rows[scriptIndex][1],
                    (screenInfo.height - frameImages[1].getHeight()) - speakerImages[rows[scriptIndex][0]].getHeight() + imageOffsetY,
                    0
                );

            
                // Only right-side speakers get an expression: column 3 picks the clipRects cell
                // from sheet type / 2 - 1, shifted by that type's portraitOffsets.
                paintSprite(
                    graphics,
                    screenInfo.width - rows[scriptIndex][1],
                    (screenInfo.height - frameImages[1].getHeight()) - speakerImages[rows[scriptIndex][0]].getHeight() + imageOffsetY,
                    clipRects[rows[scriptIndex][3]],
                    portraitOffsets[0][rows[scriptIndex][0]],
                    portraitOffsets[1][rows[scriptIndex][0]],
                    rows[scriptIndex][0] / 2 - 1
                );

            
                // blinkCounter runs 0 to 20, and the overlay below shows on its values 0 and 1.
                if (blinkCounter < 20) {
                    blinkCounter++;
                } else {
                    blinkCounter = 0;
                }


                if (blinkCounter < 2) {
                    paintSprite(
                        graphics,
                        screenInfo.width - rows[scriptIndex][1],
                        (screenInfo.height - frameImages[1].getHeight()) - speakerImages[rows[scriptIndex][0]].getHeight() + imageOffsetY,
                        clipRects[4],
                        portraitOffsets[0][rows[scriptIndex][0]],
                        portraitOffsets[1][rows[scriptIndex][0]],
                        rows[scriptIndex][0] / 2 - 1
                    );
                }
            }

            // ---------------- 底部对话框 ----------------
            paintBottomBar(graphics);

            // lineConfirmed is only set when handleStoryKey has confirmed that scriptIndex + 2 <
            // script.length. paintSpeakerExit relies on that when it reads row scriptIndex + 2.
            if (lineConfirmed) {
                // 当前行已确认：角色退场并推进剧情
                if (script[scriptIndex][7] == 0)
                    paintSpeakerExit(graphics, choiceIndex);
                else if (script[scriptIndex][8] == 0)
                    paintSpeakerExit(graphics, choiceIndex2);
                else
                    paintSpeakerExit(graphics, choiceIndex3);

            } else {
                // ---------------- 角色图片逐步滑入 ----------------
                if (rows[scriptIndex][1] < speakerImages[rows[scriptIndex][0]].getWidth()) {

                    // Sliding in: progress grows by 20 per frame and snaps to the full width once
                    // the next step would reach it; e.g. a 100-pixel image starting at 0 goes 20,
                    // 40, 60, 80, then 100. Text appears from the following frame.
                    if (scriptIndex != 0) {
                        if (rows[scriptIndex][0] == rows[scriptIndex - 2][0]) {
                            // 同一角色连续说话，直接就位
                            rows[scriptIndex][1] = (short) speakerImages[rows[scriptIndex][0]].getWidth();
                        } else {
                            if (rows[scriptIndex][1] + 20 < speakerImages[rows[scriptIndex][0]].getWidth()) {
                                rows[scriptIndex][1] += 20;
                            } else if (!lineConfirmed) {
                                rows[scriptIndex][1] = (short) speakerImages[rows[scriptIndex][0]].getWidth();
                            }
                        }
                    } else {
                        if (rows[scriptIndex][1] + 20 < speakerImages[rows[scriptIndex][0]].getWidth()) {
                            rows[scriptIndex][1] += 20;
                        } else if (!lineConfirmed) {
                            rows[scriptIndex][1] = (short) speakerImages[rows[scriptIndex][0]].getWidth();
                        }
                    }

                } else {
                    // ---------------- 显示完整文本 ----------------
                    if (rows[scriptIndex][0] == 0 || rows[scriptIndex][0] == 1 ||
                        rows[scriptIndex][0] == 2 || rows[scriptIndex][0] == 3 ||
                        rows[scriptIndex][0] == 4 || rows[scriptIndex][0] == 5 ||
                        rows[scriptIndex][0] == 6 || rows[scriptIndex][0] == 7) {

                        // Speaker text uses the same two-line placement as narration, above and
                        // below the middle of the bottom bar.
                        graphics.drawString(
                            lines[scriptIndex],
                            screenInfo.width / 2,
                            screenInfo.height - frameImages[1].getHeight() / 2 + 1,
                            Graphics.HCENTER | Graphics.BOTTOM
                        );
                        graphics.drawString(
                            lines[scriptIndex + 1],
                            screenInfo.width / 2,
                            screenInfo.height - frameImages[1].getHeight() / 2 + 1,
                            Graphics.HCENTER | Graphics.TOP
                        );
                    }
                }
            }
            // Speaker frames clear choiceShown just as narration frames do.
            choiceShown = false;
        }
    }

    // ================= 当前行确认后：角色退场并推进剧情 =================
    public final void paintSpeakerExit(Graphics graphics, int index) {
        // Called each frame while lineConfirmed is set. The speaker slides out by 20 per frame
        // while more than 20 remains, unless the next entry has the same type, which snaps it to
        // full width; otherwise the script advances along the chosen branch. E.g. width 100: 80,
        // 60, 40, 20, then the advance on the fifth frame.
        if (integrityTag3 == LoadingCanvas.guardTable[3]) {
            if (script[scriptIndex][1] - 20 > 0 &&
                script[scriptIndex][0] != script[scriptIndex + 2][0]) {

                script[scriptIndex][1] -= 20;

            } else if (script[scriptIndex][0] == script[scriptIndex + 2][0] &&
                       script[scriptIndex][1] != speakerImages[script[scriptIndex][0]].getWidth()) {

                script[scriptIndex][1] = (short) speakerImages[script[scriptIndex][0]].getWidth();

            } else {
                // With no first-level option taken, the next entry is two rows on.
                if (choiceIndex == 0) {
                    scriptIndex += 2;

                } else if (choiceIndex == 1) {
                    // Walks option 1's rows: stops at a row tagged 1 or 0 in column 2 if it is
                    // first-level or no second-level option is set, follows a column 7 tag into
                    // advanceToBranch when one is set and adds that row's columns 5 to 7 to
                    // affection, and stops at a first-level choice row; running out of rows starts
                    // the transition.
                    while (true) {
                        if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                            scriptIndex += 2;

                            if ((script[scriptIndex][7] == 0 || choiceIndex2 == 0) &&
                                (script[scriptIndex][2] == 1 || script[scriptIndex][2] == 0)) {
                                break;
                            }

                            if (choiceIndex2 != 0 && script[scriptIndex][7] != 0) {
                                advanceToBranch();
                                affection[0] += script[scriptIndex][5];
                                affection[1] += script[scriptIndex][6];
                                affection[2] += script[scriptIndex][7];
                                break;
                            }

                            if (script[scriptIndex][0] == 10 &&
                                script[scriptIndex][7] == 0) {
                                break;
                            }

                        } else {
                            state = 14;
                            break;
                        }
                    }

                } else if (choiceIndex == 2) {
                    // Option 2 stops at any row tagged 2 or 0 in column 2 before the other tests;
                    // otherwise it behaves as option 1.
                    while (true) {
                        if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                            scriptIndex += 2;
                            if ((script[scriptIndex][2] == 2 || script[scriptIndex][2] == 0)) {
                                break;
                            }
                            if (choiceIndex2 != 0 && script[scriptIndex][7] != 0) {
                                advanceToBranch();
                                affection[0] += script[scriptIndex][5];
                                affection[1] += script[scriptIndex][6];
                                affection[2] += script[scriptIndex][7];
                                break;
                            }
                            if (script[scriptIndex][0] == 10 && script[scriptIndex][7] == 0) {
                                break;
                            }

                        } else {
                            state = 14;
                            break;
                        }
                    }
                } else if (choiceIndex == 3) {
                    // Option 3 works like option 2 with tag 3, but entering a second-level branch
                    // leaves affection unchanged.
                    while (true) {
                        if (scriptIndex + 2 < chapterLengths[chapter][scene][0]) {
                            scriptIndex += 2;
                            if ((script[scriptIndex][2] == 3 || script[scriptIndex][2] == 0)) {
                                break;
                            }
                            if (choiceIndex2 != 0 && script[scriptIndex][7] != 0) {
                                advanceToBranch();
                                break;
                            }
                            if (script[scriptIndex][0] == 10 && script[scriptIndex][7] == 0) {
                                break;
                            }
                        } else {
                            state = 14;
                            break;
                        }
                    }
                }
                // 下一行若为选项，重置对应的选项光标
                if (script[scriptIndex][0] == 10 && script[scriptIndex][7] == 0) {
                    choiceIndex = 0;
                    highlightOffset = 2;
                    highlightHeight = -2;
                } else if (script[scriptIndex][0] == 10 && script[scriptIndex][7] != 0 &&
                           script[scriptIndex][8] == 0) {
                    choiceIndex2 = 0;
                    highlightOffset = 2;
                    highlightHeight = -2;
                } else if (script[scriptIndex][0] == 10 && script[scriptIndex][7] != 0 &&
                           script[scriptIndex][8] != 0) {
                    choiceIndex3 = 0;
                    highlightOffset = 2;
                    highlightHeight = -2;
                }
                // Cleared last so the next frame treats the new row as an entry that still has to
                // slide in.
                lineConfirmed = false;
            }
        }
    }

    /*
    // 读取文本资源文件
    //  path - 资源路径
    //  返回文本内容（UTF-8 编码）
    */
    public static final String readTextResource(String path) {
        // Reads the whole resource into memory one byte at a time and decodes it as UTF-8; returns
        // null when the resource is not found, when reading or decoding throws (the error is
        // printed), or when the tag check fails.
        if (integrityTag0 == LoadingCanvas.guardTable[0]) {
			String text = null;
			
			// 创建一个对象用于获取类资源
			Object owner = new Object();
			
			try {
				InputStream resourceAsStream = null;
				
				// 打开资源文件
				if ((resourceAsStream = owner.getClass().getResourceAsStream(path)) != null) {
					
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					int readByte = 0;
					
					// 逐字节读取资源
					while ((readByte = resourceAsStream.read()) != -1) {
						stream.write(readByte);
					}
					
					// 将所有字节转换为字节数组
					byte[] bytes = stream.toByteArray();
					
					// 按 UTF-8 解码字节并生成字符串
					text = new String(bytes, "UTF-8");
					
					// 关闭流
					stream.close();
					resourceAsStream.close();
				}
			} catch (Exception e) {
				System.out.println("读取文档失败! " + e);
			}
			
			return text;
		}
		return null;
	}
    /*
    // 对文本进行自动换行处理，text - 原始文本字符串
    //  fontSize - 字体大小
    //  charMode - 0 按中文字符宽度计算每行字数，其他按英文字符宽度计算
    //  maxWidth - 每行最大宽度
    //  返回一个 String 数组，每个元素为一行
    */
    public static final String[] wrapText(String text, int fontSize, int charMode, int maxWidth) {
        // Splits text after its first '#' (from the start if there is none) into lines, breaking
        // at newline runs, when a line reaches maxChars characters, and at the end. maxChars is
        // maxWidth over the width of one CJK glyph in mode 0, else of 'a'; e.g. 320 / 16 = 20 if
        // that glyph is 16 wide. With \r\n line ends, "#ab\r\ncd" yields "ab" and "cd".
        if (integrityTag5 == LoadingCanvas.guardTable[5]) {
            Font typeFace = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
			int maxChars;
			if (charMode == 0) {			
				maxChars = maxWidth / typeFace.stringWidth("我");     // 根据中文字符宽度计算每行最大字符数
			} else {
				maxChars = maxWidth / typeFace.stringWidth("a");	
			}		
			// 存放每行内容的动态数组
			Vector vector = new Vector(1, 1);

			// charIndex walks the text and lineLength counts characters since the last emitted
			// line; lineLength is reset to 0 after each emitted line and both grow by one per
			// character at the bottom of the loop.
			int charIndex = 0;
			int lineStartIndex = 0;
			int lineLength = 0;

			// 起始位置：从第一个“#”之后的字符开始
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '#') {
					charIndex = i + 1;  // 从 '#' 后的字符开始
					break;
				}
			}

			// --- 主循环：逐字符解析字符串，按自定义规则断行 ---
			while (charIndex < text.length()) {

				// 如果遇到换行符，则处理当前行
				if (text.charAt(charIndex) == '\n') {

					// 向前跳过一串换行符
					int backIndex = charIndex;
					// Steps back over the newline run ending at charIndex and shortens lineLength
					// by one per newline, so the line is taken from backIndex - lineLength up to,
					// not including, backIndex.
					while (text.charAt(backIndex) == '\n') {
						backIndex--;
						lineLength--;
					}

					// A start that lands on a newline left from the previous break is moved
					// forward past it, clamped to the last character of the text.
					int startIndex = backIndex - lineLength;
					// 跳过开头的换行字符
					while (text.charAt(startIndex) == '\n') {
						startIndex++;
						if (startIndex > text.length() - 1) {
							startIndex = text.length() - 1;
							break;
						}
					}

					lineLength = 0;
					// 添加当前行
					vector.addElement(text.substring(startIndex, backIndex));
				}

				// 如果该行已超过最大长度，也要强制换行
				if (lineLength >= maxChars) {

					// 向前查找到真正的结束位置
					int backIndex = charIndex;
					// A full line is cut the same way without waiting for a newline; the next line
					// continues from the current character.
					while (text.charAt(backIndex) == '\n') {
						backIndex--;
						lineLength--;
					}

					int startIndex = backIndex - lineLength;

					// 跳过 "\n" 开头
					while (text.charAt(startIndex) == '\n') {
						startIndex++;
						if (startIndex > text.length() - 1) {
							startIndex = text.length() - 1;
							break;
						}
					}

					lineLength = 0;
					vector.addElement(text.substring(startIndex, backIndex));
				}

				// 如果到达文本末尾则强制添加最后一行
				if (lineLength <= maxChars && charIndex >= text.length() - 1) {

					// At the last character the rest of the text from startIndex to the end
					// becomes the final line.
					int backIndex = charIndex;
					while (text.charAt(backIndex) == '\n') {
						backIndex--;
						lineLength--;
					}

					int startIndex = backIndex - lineLength;

					// 跳过开头换行
					while (text.charAt(startIndex) == '\n') {
						startIndex++;
						if (startIndex > text.length() - 1) {
							startIndex = text.length() - 1;
							break;
						}
					}

					lineLength = 0;
					vector.addElement(text.substring(startIndex, text.length()));
				}

				charIndex++;
				lineLength++;
			}
			// 将 Vector 转换为数组
			String[] result = new String[vector.size()];
			// A Vector collects the lines because their count is only known once the scan ends.
			vector.copyInto(result);
			return result;
		}
		return null;
	}
    // ================== 精灵画面渲染 ==================
    public final void paintSprite(
        Graphics graphics,
        int x,
        int y,
        short[] spriteRect,
        byte xOffset,
        byte yOffset,
        int spriteIndex) {
        // Draws the spriteRect cell of portrait sheet spriteIndex at (x + xOffset, y + yOffset),
        // anchored top-left, through resources.drawFrameFromShorts.
        if (integrityTag7 == LoadingCanvas.guardTable[7]) {
            resources.drawFrameFromShorts(
                graphics,
                portraitImages[spriteIndex],
                x + xOffset,
                y + yOffset,
                spriteRect,
                Graphics.TOP | Graphics.LEFT
            );
        }
    }
    public final void loadScenario(String s) {
        // Reads exactly rows * 9 bytes for the current chapter and scene; readFully throws an
        // IOException on a shorter resource, which is printed, and the bytes not read stay zero.
        // chapter and scene must be set before the call, since the size comes from them and every
        // caller builds the file name from them.
        if (integrityTag6 == LoadingCanvas.guardTable[6]) {
			// 计算当前章节+场景的数据长度
			int size = chapterLengths[chapter][scene][0] * 9;	
			
			// 创建剧本字节数组
			scenarioBytes = new byte[size];
			
			byte[] tempBytes = new byte[size];
			// 打开资源文件
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(s));
			try {
				stream.readFully(tempBytes);
			} catch (IOException e) {
				System.out.println("ii" + e);
				e.printStackTrace();
			} finally {
				try {
					// The stream is closed in finally whether or not the read succeeded; an error
					// while closing is ignored.
					stream.close();
				} catch (IOException e) {
				}
			}
			// Bytes are read into a temporary array and then copied into scenarioBytes, which
			// every caller unpacks into script straight after.
			System.arraycopy(tempBytes, 0, scenarioBytes, 0, size);
		}
	}
}
