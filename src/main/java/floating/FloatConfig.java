/*
 * Plain, mutable data holders for the floating-ball and popup configuration. FloatViewManager's
 * parser fills floatBall and its hint from JSON, where a missing key gives an empty string or 0.
 * The three popup lists come from PopupListParser.
 */
package floating;

import java.util.List;

public final class FloatConfig {

    public FloatBallConfig floatBall;
    public List<PopupConfig> startGamePopups;
    public List<PopupConfig> pullSkuPopups;
    public List<PopupConfig> connectDelayPopups;

    public static final class FloatBallConfig {

        public String panelUrl;
        /**
         * This is read with optDouble("x") and cast to float, so a missing key gives NaN here, not
         * 0.
         */
        public float positionX;
        public float positionY;
        public String itemType;
        public String iconAnimate;
        public String iconHalf;
        public int point;
        public HintConfig hint;
    }

    public static final class HintConfig {
        public String clickUrl;
        public String text;
        public int dismissTime;
        public String itemType;
    }


    public static final class PopupConfig {
        public String popupId;
        /***
         * 弹窗类型，1、2、3分别交给不同的弹窗管理器显示
         */
        public int popupType;

        /***
         * 触发条件：
         * 1：一次性投放
         * 2：1天1次
         * 3：1对局1次
         */
        public int triggerMode;

        public String title;

        public String content;
        public String actionUrl;
        public String imageUrl;
        /***
         * 弹窗延迟显示的毫秒数
         */
        public long delayMillis;
        public long durationMillis;

        public int displayCount;

        public String extra;
    }
}
