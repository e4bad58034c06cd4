/*
 * Supplies a fixed four-act script as plain data. Each actN() returns the lines to show in order,
 * and each actNChoices() returns the options offered after that act, each with its own reply
 * lines. A Line holds a speaker, a portrait drawable id, the text and a name colour. Narration
 * uses a null speaker and portrait 0 through the three-argument constructor. No state is shared:
 * every call builds new arrays, and no act method takes an argument, so an earlier choice never
 * changes what a later act returns.
 */
package com.example.musicgame;

/**
 * 剧情脚本：四幕剧情，每幕后接一组选项。
 *
 * 角色说明：
 *   星野 澪（Mio）   —— 名字为粉色
 *   橘 铃（Rin）     —— 名字为橙色
 *   白鹭 雪（Yuki）  —— 名字为蓝色
 */
public final class StoryData {
    /**
     * The private constructor blocks instantiation, so everything is reached through the static
     * act methods.
     */
    private StoryData() {}

    /**
     * One line of dialogue or narration. A renderer must check speaker for null before drawing a
     * name, and portrait for 0 before loading an image, because narration lines carry both of
     * those values.
     */
    public static final class Line {
        public final String speaker;   // 说话人；为 null 表示旁白
        public final int portrait;     // 立绘资源 id；为 0 表示无立绘
        public final String text;
        public final int nameColor;    // 说话人名字颜色

        /**
         * Leaves nameColor at 0. Every call to this constructor in the script passes a null
         * speaker and portrait 0, so the 0 colour only ever goes with unnamed narration.
         */
        public Line(String speaker, int portrait, String text) {
            this(speaker, portrait, text, 0);
        }

        /**
         * Stores the values exactly as given, with no validation. Every spoken line in the script
         * comes through here with its character's colour constant.
         */
        public Line(String speaker, int portrait, String text, int nameColor) {
            this.speaker = speaker;
            this.portrait = portrait;
            this.text = text;
            this.nameColor = nameColor;
        }
    }

    /**
     * One selectable option. The final field fixes only the reply reference; the array passed in
     * is stored as is, and its elements can still be replaced.
     */
    public static final class Choice {
        public final String label;      // 选项按钮文字
        public final Line[] reply;      // 选择后的回应台词

        /**
         * Neither argument is checked for null or emptiness. Every choice built below has between
         * one and three reply lines.
         */
        public Choice(String label, Line[] reply) {
            this.label = label;
            this.reply = reply;
        }
    }

    // ---- 立绘资源快捷别名 ----
    private static final int P_MIO_NORMAL   = R.drawable.story_mio_normal;
    /**
     * These aliases read the generated R.drawable ids when the class initialises. Expression sets
     * differ per character, for example only the P_RIN_ group has ANGRY and only P_YUKI_ has
     * SERIOUS, so a new line must use a constant that exists for that speaker.
     */
    private static final int P_MIO_SMILE    = R.drawable.story_mio_smile;
    private static final int P_MIO_SHY      = R.drawable.story_mio_shy;
    private static final int P_MIO_WORRY    = R.drawable.story_mio_worry;
    private static final int P_MIO_SURPRISE = R.drawable.story_mio_surprise;

    private static final int P_RIN_NORMAL   = R.drawable.story_rin_normal;
    private static final int P_RIN_SMILE    = R.drawable.story_rin_smile;
    private static final int P_RIN_ANGRY    = R.drawable.story_rin_angry;
    private static final int P_RIN_SURPRISE = R.drawable.story_rin_surprise;

    private static final int P_YUKI_NORMAL  = R.drawable.story_yuki_normal;
    private static final int P_YUKI_SMILE   = R.drawable.story_yuki_smile;
    private static final int P_YUKI_SERIOUS = R.drawable.story_yuki_serious;
    private static final int P_YUKI_SHY     = R.drawable.story_yuki_shy;

    // ---- 角色名字颜色 ----
    private static final int C_MIO  = 0xFFFF8FB1;  // 澪
    /**
     * Each speaker's lines always use that speaker's colour constant, including lines inside
     * choice replies. This keeps a name the same colour anywhere it appears.
     */
    private static final int C_RIN  = 0xFFFFA340;  // 铃
    private static final int C_YUKI = 0xFF9FD8FF;  // 雪

    // =========================================================================
    // 第一幕：入场
    // =========================================================================
    public static Line[] act1() {
        // Ten lines that mix narration and one speaker. Because a new array is built on each call,
        // a caller may change it without affecting the next call.
        return new Line[]{
                new Line(null, 0, "Flariance——一个把「风格」与「变奏」写进名字的线上展演空间。"),
                new Line(null, 0, "你刚注册完账号，屏幕上的加载条停在最后一格。"),
                new Line("星野 澪", P_MIO_SURPRISE, "啊、来了来了！你就是今天刚注册的那位吧？", C_MIO),
                new Line("星野 澪", P_MIO_SMILE,    "我叫星野澪，这里的…嗯，算是「看板娘」？总之，欢迎来到 Flariance！", C_MIO),
                new Line(null, 0, "……我还没说话。"),
                new Line("星野 澪", P_MIO_NORMAL,   "别紧张嘛。你什么都不用说，我看得出来——你是第一次来，对吧？", C_MIO),
                new Line("星野 澪", P_MIO_SMILE,    "在这里，你可以自己写谱、自己演奏，把心里的那段旋律变成能被人看见的东西。", C_MIO),
                new Line("星野 澪", P_MIO_WORRY,    "……不过，你的手在抖哦？", C_MIO),
                new Line(null, 0, "被发现了。"),
                new Line("星野 澪", P_MIO_NORMAL,   "第一次都会这样的。来，跟我打个招呼吧？", C_MIO),
        };
    }

    public static Choice[] act1Choices() {
        // Each option's replies are built inline. Choosing one affects only the lines shown right
        // after it, since act2() is called with nothing that records the choice.
        return new Choice[]{
                new Choice("「你、你好……我是新来的。」", new Line[]{
                        new Line("星野 澪", P_MIO_SMILE, "嗯！这样就好。你的声音，比我想象中好听呢。", C_MIO),
                        new Line("星野 澪", P_MIO_SHY,   "啊、我不是在说客套话啦……真的。", C_MIO),
                }),
                new Choice("「……这里到底是个什么地方？」", new Line[]{
                        new Line("星野 澪", P_MIO_SURPRISE, "诶？一上来就是这个问题吗！", C_MIO),
                        new Line("星野 澪", P_MIO_NORMAL,   "……不过，我喜欢认真的人。这里是——让每一段旋律都找到它的人的地方。", C_MIO),
                }),
        };
    }

    // =========================================================================
    // 第二幕：遇见铃
    // =========================================================================
    public static Line[] act2() {
        // Eight lines in which the P_RIN_ speaker joins. The P_MIO_ lines keep C_MIO, so both
        // colours can appear in the same act.
        return new Line[]{
                new Line(null, 0, "话音未落，身后传来一阵急促的脚步声。"),
                new Line("橘 铃", P_RIN_SURPRISE, "唔哦——！澪姐你又在跟新人搭讪了是不是！", C_RIN),
                new Line("星野 澪", P_MIO_SURPRISE, "铃！我、我才没有搭讪，我是在…引导！对，引导。", C_MIO),
                new Line("橘 铃", P_RIN_ANGRY,    "一样的啦！你这样会把人吓跑的！", C_RIN),
                new Line("橘 铃", P_RIN_SMILE,    "——诶，等一下。你、你是新来的？", C_RIN),
                new Line(null, 0, "她忽然凑近，耳机挂在脖子上晃了晃。"),
                new Line("橘 铃", P_RIN_NORMAL,   "我叫橘铃，是这个屋里最有节奏感的人——别信澪姐，她总说我吵。", C_RIN),
                new Line("橘 铃", P_RIN_SMILE,    "既然来了，就先跟我打一局吧？不用怕，我让着你。", C_RIN),
        };
    }

    public static Choice[] act2Choices() {
        // Both options here reply with a single line, the shortest reply in the script.
        return new Choice[]{
                new Choice("「打一局……好啊！」", new Line[]{
                        new Line("橘 铃", P_RIN_SMILE, "哦——！这股劲不错嘛！我看好你！", C_RIN),
                }),
                new Choice("「我还不太会……」", new Line[]{
                        new Line("橘 铃", P_RIN_NORMAL, "不会才好，会了就没意思了。放心，我教你。", C_RIN),
                }),
        };
    }

    // =========================================================================
    // 第三幕：遇见雪
    // =========================================================================
    public static Line[] act3() {
        // Eight lines that bring in the third speaker. Narration lines between the spoken ones use
        // the default colour 0.
        return new Line[]{
                new Line(null, 0, "练习室角落，一直有个人安静地站着。"),
                new Line("橘 铃", P_RIN_SMILE, "雪——！别躲在那儿了，过来过来！", C_RIN),
                new Line("白鹭 雪", P_YUKI_NORMAL, "……我没有躲。只是这里的光线比较合适。", C_YUKI),
                new Line(null, 0, "白鹭雪。名字和人一样，冷得像初冬。"),
                new Line("白鹭 雪", P_YUKI_SERIOUS, "你的左手……习惯性会比右手慢半拍。是紧张，还是本来就偏弱？", C_YUKI),
                new Line(null, 0, "——她什么时候开始看我的？"),
                new Line("星野 澪", P_MIO_WORRY,   "雪，你别一上来就把人问愣了嘛。", C_MIO),
                new Line("白鹭 雪", P_YUKI_NORMAL, "……问题要早问。不然演奏那天才发现，就晚了。", C_YUKI),
        };
    }

    public static Choice[] act3Choices() {
        // The second option has two reply lines against one for the first, so a renderer must
        // handle replies of different lengths.
        return new Choice[]{
                new Choice("「……被你看出来了，我左手是弱点。」", new Line[]{
                        new Line("白鹭 雪", P_YUKI_SMILE, "承认得很快。很好——知弱点的人，才有资格谈进步。", C_YUKI),
                }),
                new Choice("「我自己也不知道，也许是紧张。」", new Line[]{
                        new Line("白鹭 雪", P_YUKI_SHY,    "……紧张也是天赋的一种。至少说明你在乎。", C_YUKI),
                        new Line("白鹭 雪", P_YUKI_NORMAL, "练到不在乎为止就好。", C_YUKI),
                }),
        };
    }

    // =========================================================================
    // 第四幕：约定
    // =========================================================================
    public static Line[] act4() {
        // Ten lines. The final line's text starts with a newline character, so it shows after a
        // line break wherever the text view honours newlines.
        return new Line[]{
                new Line("星野 澪", P_MIO_SMILE,    "那么——决定了！今天，就让你在这里完成第一次正式演奏吧。", C_MIO),
                new Line("橘 铃", P_RIN_SURPRISE,   "哦哦哦？！我来打拍子！", C_RIN),
                new Line("白鹭 雪", P_YUKI_NORMAL,  "……我在旁边看着。出错的地方，结束后会告诉你。", C_YUKI),
                new Line(null, 0, "三个人。明明才认识不到一小时。"),
                new Line(null, 0, "心跳声盖过了场馆里的背景音。"),
                new Line("星野 澪", P_MIO_NORMAL,   "紧张吗？", C_MIO),
                new Line(null, 0, "……嗯。"),
                new Line("星野 澪", P_MIO_SMILE,    "那就对了。紧张，是因为这段旋律对你来说很重要。", C_MIO),
                new Line("星野 澪", P_MIO_SMILE,    "去吧——把第一首歌，弹给这个世界听。", C_MIO),
                new Line(null, 0, "\n——欢迎来到 Flariance。"),
        };
    }

    public static Choice[] act4Choices() {
        // The last set of choices. Each reply has three lines, one per speaker, each with that
        // speaker's portrait constant and colour.
        return new Choice[]{
                new Choice("「这只是一个开始。」", new Line[]{
                        new Line("星野 澪", P_MIO_SMILE,  "嗯！那我们，约好了哦。", C_MIO),
                        new Line("橘 铃", P_RIN_SMILE,    "说好了，下次可不许输给我！", C_RIN),
                        new Line("白鹭 雪", P_YUKI_SMILE, "……期待你的第二首歌。", C_YUKI),
                }),
                new Choice("「谢谢你们，愿意陪我。」", new Line[]{
                        new Line("星野 澪", P_MIO_SHY,    "谢、谢什么的……我们才是，欢迎你。", C_MIO),
                        new Line("橘 铃", P_RIN_NORMAL,   "肉麻死了！……不过，不客气。", C_RIN),
                        new Line("白鹭 雪", P_YUKI_NORMAL,"……同行的人，本来就不该客气。", C_YUKI),
                }),
        };
    }
}
