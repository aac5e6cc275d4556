public class FrameMetrics {
    public int offsetX; // 帧的X偏移
    public int offsetY; // 帧的Y偏移
    public int width; // 帧的宽度
    public int height; // 帧的高度
    public int originX; // 原点X坐标
    public int originY; // 原点Y坐标
    public int frameIndex; // 帧索引
}
