/*
 * Draws a square crop frame over the view and lets one finger move it, or resize it from a corner,
 * while keeping it inside an image rectangle given from outside. onLayout centres the square from
 * the view size and borderLength and builds the static corner array. onTouchEvent edits that array
 * together with leftpadding, toppadding and borderLength. onDraw paints the shading, border,
 * corner marks and, while pressed, a thirds grid from those values. setImageArea must run before
 * the first drag, because isOutOfBound reads imageArea on every move.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torsaren.miaoxiaoguanggao.R;

import java.util.ArrayList;

public class ChoiceBorderView extends View {
	/**
	 * View width and height, read in onLayout; onDraw uses them to stretch the shading out to the
	 * view edges.
	 */
	private float borderWidth, borderHeight;
	/**
	 * The cast truncates density, so 1.5 gives 1 and 2.75 gives 2; every pixel size below is a
	 * whole multiple of it.
	 */
	private int scale = (int) getResources().getDisplayMetrics().density;
	/**
	 * Side of the square frame in pixels; the zoom branches change it and setImageArea replaces
	 * it.
	 */
	private float borderLength = 200 * scale;
	private int leftpadding, toppadding;// leftpadding, toppadding表示内部截图矩形的四个顶点中的左上角的点的坐标
	private int RECT_BORDER_WITH = 3 * scale;// 边框宽度

	private int RECT_CORNER_WITH = 6 * scale;// 边框边角的宽度
	/**
	 * Also the side of the corner squares in onTouchEvent where a press starts a resize instead of
	 * a move.
	 */
	private int RECT_CORNER_HEIGHT = 20 * scale;// 边框边角的长度
	/**
	 * With scale 2: corner width 12, border 6, so cornerArmInset = 3 and cornerArmOutset = 9. A
	 * corner arm centred cornerArmInset outside the edge spans from 9 outside to 3 inside, ending
	 * where the border stroke's inner half ends.
	 */
	private int cornerArmInset = (RECT_CORNER_WITH - RECT_BORDER_WITH) / 2;// 辅助变量，用于画边角
	/**
	 * cornerArmOutset makes each horizontal arm start at the outer side of its vertical arm, so the
	 * two arms meet in a square corner.
	 */
	private int cornerArmOutset = (RECT_CORNER_WITH + RECT_BORDER_WITH) / 2;// 辅助变量，用于画边角
	public float[] imageArea; // 依次为图片区域的左、上、右、下

	/**
	 * Only the two-argument constructor exists, so the view is created from layout XML; all
	 * positions are set later in onLayout.
	 */
	public ChoiceBorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		init();
	}

    /**
     * 在控件的位置信息或者尺寸发生改变的时候调用，把选框放到控件中央
     * @param changed 布局改变为true,不变的话为false
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        borderHeight = this.getHeight();
        // Runs on every layout pass, so a new layout recentres the square at the current
        // borderLength and drops any earlier drag offsets.
        borderWidth = this.getWidth();

		// leftpadding和toppadding表示内部矩形的四个顶点中的左上角的点坐标,他们可以确定矩形的四个顶点位置
        leftpadding = (int) (borderWidth - borderLength) / 2;
        // The cast applies before the halving: width 1080 and borderLength 400 give (1080 - 400) /
        // 2 = 340, so the square spans x 340 to 740.
        toppadding = (int) (borderHeight - borderLength) / 2;
		//这是一个二级数组，含有四个顶点的坐标，横坐标在前纵坐标在后
		//顶点顺序《左上，右上，左下，右下》
        four_corner_coordinate_positions = new float[][] {
                {
                        leftpadding, toppadding
				},                                          // 1 左上角,即第[0]点
                {
                    leftpadding + borderLength, toppadding    // 2 右上角,即第[1]点
                },
                {
                    leftpadding, toppadding + borderLength     // 3 左下角,即第[2]点
                },
                {
                leftpadding + borderLength,toppadding + borderLength // 4 右下角,即第[3]点
                }
        };
    }

	Paint paint;
	/**
	 * Static, so all instances and any outside reader share one array, and each onLayout replaces
	 * it.
	 */
	public static float[][] four_corner_coordinate_positions; // 四个顶点的坐标,《左上，右上，左下，右下》

	/**
	 * 通过改变四个点的坐标实现所有操作,相当于每次onDraw都只是画矩形
	 */
    @Override
    protected void onDraw(Canvas canvas) {
		// ------------------------下面是画选框外面的四块阴影(黑色半透明方块)------------------------

		paint = new Paint();
        // The shading uses leftpadding, toppadding and borderLength, not the corner array, so
        // touch handling must update both or the shade and the border drift apart.
        paint.setColor(Color.parseColor("#aa000000"));//黑色有一点透明
        paint.setStyle(Paint.Style.FILL);
		//从0,0画到leftpadding,高;是选框左边缘到控件左边界的区域
        canvas.drawRect(0, 0, leftpadding, borderHeight, paint);
		// The top and bottom strips span only the square's width because the left and right strips
		// already cover the full height; the four tiles do not overlap.
		canvas.drawRect(leftpadding, 0,  leftpadding+borderLength, toppadding, paint);
        canvas.drawRect(borderLength + leftpadding, 0, borderWidth, borderHeight, paint);
        canvas.drawRect(leftpadding, borderLength + toppadding, leftpadding + borderLength, borderHeight, paint);

		//---------------------------------------------------------------------------------------

		//-----------------接下来是以两个点的坐标为依据画的选框外带四角------------------------
		paint.setColor(getResources().getColor(R.color.xgg_base_color));
        paint.setStrokeWidth(RECT_BORDER_WITH);//决定画笔的粗
        paint.setAntiAlias(true); // 设置画笔的锯齿效果
        paint.setStyle(Paint.Style.STROKE);//空心
        // A stroked rectangle is centred on its edges, so half the border lies outside the square
        // and half inside.
        canvas.drawRect(four_corner_coordinate_positions[0][0], four_corner_coordinate_positions[0][1],
                        four_corner_coordinate_positions[3][0], four_corner_coordinate_positions[3][1], paint);

        //接下来是白色边角
		paint.setColor(Color.WHITE);
        paint.setStrokeWidth(RECT_CORNER_WITH);//决定画笔的粗
        // With scale 2 (H 40, outset 9, inset 3) the top-left horizontal arm runs from x0-9 to
        // x0+37 at y0-3.
        paint.setAntiAlias(true); // 设置画笔的锯齿效果
        // 左上角
        canvas.drawLine(four_corner_coordinate_positions[0][0] - cornerArmOutset,
                four_corner_coordinate_positions[0][1] - cornerArmInset,
                four_corner_coordinate_positions[0][0] - cornerArmInset + RECT_CORNER_HEIGHT,
                four_corner_coordinate_positions[0][1] - cornerArmInset, paint);
        // The vertical arm of the same corner lies at x0-3 and runs from y0-9 to y0+37 with scale
        // 2.
        canvas.drawLine(four_corner_coordinate_positions[0][0] - cornerArmInset,
                four_corner_coordinate_positions[0][1] - cornerArmOutset,
                four_corner_coordinate_positions[0][0] - cornerArmInset,
                four_corner_coordinate_positions[0][1] - cornerArmInset + RECT_CORNER_HEIGHT, paint);
        // 左下角
        canvas.drawLine(four_corner_coordinate_positions[2][0] - cornerArmOutset,
                four_corner_coordinate_positions[2][1] + cornerArmInset,
                four_corner_coordinate_positions[2][0] - cornerArmInset + RECT_CORNER_HEIGHT,
                four_corner_coordinate_positions[2][1] + cornerArmInset, paint);
        // Bottom corners mirror the top ones: y gets + cornerArmInset, and the vertical arm runs
        // upward by RECT_CORNER_HEIGHT.
        canvas.drawLine(four_corner_coordinate_positions[2][0] - cornerArmInset,
                four_corner_coordinate_positions[2][1] + cornerArmInset,
                four_corner_coordinate_positions[2][0] - cornerArmInset,
                four_corner_coordinate_positions[2][1] + cornerArmInset - RECT_CORNER_HEIGHT, paint);

        // 右上角
        canvas.drawLine(four_corner_coordinate_positions[1][0] + cornerArmInset,
                four_corner_coordinate_positions[1][1] - cornerArmInset,
                four_corner_coordinate_positions[1][0] + cornerArmInset - RECT_CORNER_HEIGHT,
                four_corner_coordinate_positions[1][1] - cornerArmInset, paint);
        // Right corners mirror the left ones: x gets + cornerArmInset, and the horizontal arm runs
        // leftward.
        canvas.drawLine(four_corner_coordinate_positions[1][0] + cornerArmInset,
                four_corner_coordinate_positions[1][1] - cornerArmOutset,
                four_corner_coordinate_positions[1][0] + cornerArmInset,
                four_corner_coordinate_positions[1][1] - cornerArmInset + RECT_CORNER_HEIGHT, paint);
        // 右下角
        canvas.drawLine(four_corner_coordinate_positions[3][0] + cornerArmOutset,
                four_corner_coordinate_positions[3][1] + cornerArmInset,
                four_corner_coordinate_positions[3][0] + cornerArmInset - RECT_CORNER_HEIGHT,
                four_corner_coordinate_positions[3][1] + cornerArmInset, paint);
        canvas.drawLine(four_corner_coordinate_positions[3][0] + cornerArmInset,
                four_corner_coordinate_positions[3][1] + cornerArmInset,
                four_corner_coordinate_positions[3][0] + cornerArmInset,
                four_corner_coordinate_positions[3][1] + cornerArmInset - RECT_CORNER_HEIGHT, paint);

        // IF_SCANNING_SHOW is set on a press inside the frame and cleared on ACTION_UP.
        if (IF_SCANNING_SHOW) {//按下时显示三等分辅助线
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1); // 决定画笔的粗
            paint.setAntiAlias(true); // 设置画笔的锯齿效果
            paint.setStyle(Paint.Style.STROKE);
            // The third lines are inset by cornerArmInset so they stop short of the border stroke.
            canvas.drawLine(four_corner_coordinate_positions[0][0]+borderLength/3, four_corner_coordinate_positions[0][1]+cornerArmInset,
                    four_corner_coordinate_positions[2][0]+borderLength/3, four_corner_coordinate_positions[2][1]-cornerArmInset, paint);
            // With borderLength 400 the vertical lines sit 133.3 in from the left and right edges;
            // float division keeps the fraction.
            canvas.drawLine(four_corner_coordinate_positions[1][0]-borderLength/3, four_corner_coordinate_positions[1][1]+cornerArmInset,
                    four_corner_coordinate_positions[3][0]-borderLength/3, four_corner_coordinate_positions[3][1]-cornerArmInset, paint);
            canvas.drawLine(four_corner_coordinate_positions[0][0]+cornerArmInset, four_corner_coordinate_positions[0][1]+borderLength/3,
                    four_corner_coordinate_positions[1][0]-cornerArmInset, four_corner_coordinate_positions[1][1]+borderLength/3, paint);
            canvas.drawLine(four_corner_coordinate_positions[2][0]+cornerArmInset, four_corner_coordinate_positions[2][1]-borderLength/3,
                    four_corner_coordinate_positions[3][0]-cornerArmInset, four_corner_coordinate_positions[3][1]-borderLength/3, paint);
        }
    }


	/**
	 * Static, so the value survives between presses; a press that matches none of the tests in
	 * ACTION_DOWN keeps the previous corner.
	 */
	private static int WHICH_ZOOM_CORNER = 1; // 要缩放的角: 1左上、2右上、3左下、4右下
	private int startx, starty, offsetX, offsetY; // 点击的坐标startx,starty和偏移量offsetX,offsetY
	/**
	 * Hold the total offset from the press point for each ACTION_MOVE of the current gesture; each
	 * ACTION_DOWN recreates them.
	 */
	private static ArrayList<Integer> offsetxs, offsetys; // 存储偏移量，用于计算每次移动的增量
	/**
	 * True for a move, false for a corner resize; ACTION_UP resets it to false.
	 */
	private static boolean MOVE_OR_ZOOM_STATE = false; // 表明是移动还是拉扯，是否为移动
	private static boolean NOTHING_DO = false; // 按下点在选框外时不响应

    @Override
    public boolean onTouchEvent(MotionEvent event)  {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN://按下
				offsetxs = new ArrayList<Integer>();
				offsetys = new ArrayList<Integer>();
				startx = (int) event.getX();
				starty = (int) event.getY();
				// 根据按下的位置确定要缩放的角
				if (startx > four_corner_coordinate_positions[0][0] + RECT_CORNER_HEIGHT
						&& starty > four_corner_coordinate_positions[0][1] + RECT_CORNER_HEIGHT) {
					WHICH_ZOOM_CORNER = 4; // 右下
				}

				// The four tests run in order and a later match overrides an earlier one. A press
				// in the bottom-left corner square fails the first, third and fourth tests and
				// passes only the second, giving 3. A press near the centre passes all four and
				// ends as 1. These tests run before the outside check, so an outside press also
				// changes the corner.
				if (startx < four_corner_coordinate_positions[1][0] - RECT_CORNER_HEIGHT
						&& starty > four_corner_coordinate_positions[1][1] + RECT_CORNER_HEIGHT) {
					WHICH_ZOOM_CORNER = 3; // 左下
				}

				if (startx > four_corner_coordinate_positions[2][0] + RECT_CORNER_HEIGHT
						&& starty < four_corner_coordinate_positions[2][1] - RECT_CORNER_HEIGHT) {
					WHICH_ZOOM_CORNER = 2; // 右上
				}

				if (startx < four_corner_coordinate_positions[3][0] - RECT_CORNER_HEIGHT
						&& starty < four_corner_coordinate_positions[3][1] - RECT_CORNER_HEIGHT) {
					WHICH_ZOOM_CORNER = 1; // 左上
				}

				// 按下点在选框外则不响应
				if (startx < leftpadding || startx > leftpadding + borderLength //左右超过边框
						|| starty < toppadding || starty > toppadding + borderLength) {//上下超过边框
					// The break skips invalidate. Only the zoom branch of ACTION_MOVE checks
					// NOTHING_DO, and MOVE_OR_ZOOM_STATE is false after ACTION_UP, so such a drag
					// is dropped there.
					NOTHING_DO = true;
					break;
				}
				NOTHING_DO = false;
				// 按下点在选框内部(避开四角)时为移动，否则为缩放
				if ((startx > four_corner_coordinate_positions[0][0] + RECT_CORNER_HEIGHT
						&& startx < four_corner_coordinate_positions[1][0] - RECT_CORNER_HEIGHT
						&& starty > four_corner_coordinate_positions[0][1]
						&& starty < four_corner_coordinate_positions[2][1])
						|| (startx > four_corner_coordinate_positions[0][0]
						&& startx < four_corner_coordinate_positions[1][0]
						&& starty > four_corner_coordinate_positions[0][1] + RECT_CORNER_HEIGHT
						&& starty < four_corner_coordinate_positions[2][1] - RECT_CORNER_HEIGHT)) {
					// The move area is a cross: inside the square but outside the four
					// RECT_CORNER_HEIGHT squares at its corners. A press in those squares starts a
					// resize; both cases show the grid.
					MOVE_OR_ZOOM_STATE = true;
					IF_SCANNING_SHOW = true;
					invalidate(); // 刷新界面，执行画图方法onDraw()
				} else {
					MOVE_OR_ZOOM_STATE = false;
					IF_SCANNING_SHOW = true;
					invalidate(); // 刷新界面，执行画图方法onDraw()
				}
				break;
			case MotionEvent.ACTION_UP:
				MOVE_OR_ZOOM_STATE = false;
				IF_SCANNING_SHOW = false;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE://移动
				// 计算相对按下点的偏移量,并记录下来,offsetX可负
				this.offsetX = (int) event.getX() - startx;
				this.offsetY = (int) event.getY() - starty;
				offsetxs.add(this.offsetX);
				offsetys.add(this.offsetY);
				// 有两次以上记录时，取最近两次偏移量之差作为本次增量
				if (MOVE_OR_ZOOM_STATE) { // 移动
					int offsetX = this.offsetX;
					int offsetY = this.offsetY;
					// The step is the difference of the last two totals: totals 5 then 12 give 7.
					// On the first move the list has one entry, so the total since the press is
					// the step.
					if (offsetxs.size() >= 2){
						offsetX = offsetxs.get(offsetxs.size() - 1) - offsetxs.get(offsetxs.size() - 2);
						offsetY = offsetys.get(offsetys.size() - 1) - offsetys.get(offsetys.size() - 2);
					}

					//超出图片区域则不移动
					if(isOutOfBound(offsetX,offsetY,0)){
						// A step that would cross any edge of imageArea is dropped on both axes,
						// so a diagonal drag stops at the first edge it meets.
						offsetX = 0;
						offsetY = 0;
					}
					// Paddings and all four corners shift by the same step, keeping the shading
					// and the border aligned.
					leftpadding += offsetX;
					toppadding += offsetY;
					//四个顶点全部移动一样的距离
					four_corner_coordinate_positions[0][0] += offsetX;
					four_corner_coordinate_positions[1][0] += offsetX;
					four_corner_coordinate_positions[2][0] += offsetX;
					four_corner_coordinate_positions[3][0] += offsetX;
					four_corner_coordinate_positions[0][1] += offsetY;
					four_corner_coordinate_positions[1][1] += offsetY;
					four_corner_coordinate_positions[2][1] += offsetY;
					four_corner_coordinate_positions[3][1] += offsetY;
				} else {//缩放，只用横向增量，保持正方形
					if (NOTHING_DO) {
						break;
					}

					// A resize uses only the horizontal step, so the frame stays square and the
					// opposite corner stays fixed.
					if (WHICH_ZOOM_CORNER == 4) { // 右下
						int offsetX = this.offsetX;
						int offsetY = this.offsetY;
						if (offsetxs.size() >= 2){
							offsetX = offsetxs.get(offsetxs.size() - 1) - offsetxs.get(offsetxs.size() - 2);
							offsetY = offsetys.get(offsetys.size() - 1) - offsetys.get(offsetys.size() - 2);
						}
						// Dragging right by 10 grows the side by 10. The size guard refuses a step
						// that would leave borderLength zero or below, e.g. 400 with -400. The
						// top-left corner and the paddings stay as they are.
						if(isOutOfBound(offsetX,offsetX,4) || borderLength + offsetX <= 0){
							offsetX = 0;
							offsetY = 0;
						}
						four_corner_coordinate_positions[1][0] += offsetX;
						four_corner_coordinate_positions[2][1] += offsetX;
						four_corner_coordinate_positions[3][0] += offsetX;
						four_corner_coordinate_positions[3][1] += offsetX;
						borderLength += offsetX;
					} else if (WHICH_ZOOM_CORNER == 2) { // 右上
						int offsetX = this.offsetX;
						int offsetY = this.offsetY;
						if (offsetxs.size() >= 2){
							offsetX = offsetxs.get(offsetxs.size() - 1) - offsetxs.get(offsetxs.size() - 2);
						}
						// Top-right: a step right by dx grows the side, so the top edge rises by
						// dx, which is why the top check gets -dx.
						if(isOutOfBound(offsetX,-offsetX,2) || borderLength + offsetX <= 0){
							offsetX = 0;
						}
						four_corner_coordinate_positions[0][1] -= offsetX;
						four_corner_coordinate_positions[1][1] -= offsetX;
						four_corner_coordinate_positions[1][0] += offsetX;
						four_corner_coordinate_positions[3][0] += offsetX;
						// toppadding follows the raised top edge; leftpadding does not change.
						toppadding -= offsetX;
						borderLength += offsetX;
					} else if (WHICH_ZOOM_CORNER == 3) { // 左下
						int offsetX = this.offsetX;
						int offsetY = this.offsetY;
						if (offsetxs.size() >= 2){
							offsetX = offsetxs.get(offsetxs.size() - 1) - offsetxs.get(offsetxs.size() - 2);
						}
						// Bottom-left: a step right by dx shrinks the side, moving the left edge
						// right and the bottom edge up by dx; borderLength - dx must stay above
						// zero.
						if(isOutOfBound(offsetX,-offsetX,3) || borderLength - offsetX <= 0){
							offsetX = 0;
						}
						four_corner_coordinate_positions[0][0] += offsetX;
						four_corner_coordinate_positions[2][1] -= offsetX;
						four_corner_coordinate_positions[2][0] += offsetX;
						four_corner_coordinate_positions[3][1] -= offsetX;
						leftpadding += offsetX;
						borderLength -= offsetX;
					} else if (WHICH_ZOOM_CORNER == 1) { // 左上
						int offsetX = this.offsetX;
						int offsetY = this.offsetY;
						if (offsetxs.size() >= 2){
							offsetX = offsetxs.get(offsetxs.size() - 1) - offsetxs.get(offsetxs.size() - 2);
						}
						// Top-left: a step of -10 moves the left and top edges out by 10 and grows
						// the side by 10; both paddings follow.
						if(isOutOfBound(offsetX,offsetX,1) || borderLength - offsetX <= 0){
							offsetX = 0;
						}
						four_corner_coordinate_positions[0][0] += offsetX;
						four_corner_coordinate_positions[0][1] += offsetX;
						four_corner_coordinate_positions[1][1] += offsetX;
						four_corner_coordinate_positions[2][0] += offsetX;
						toppadding += offsetX;
						leftpadding += offsetX;
						borderLength -= offsetX;
					}
				}
				invalidate(); // 刷新画面实现动态效果
				break;
		}
		// Returning true for every event keeps the MOVE and UP events of each gesture coming to
		// this view, including gestures that began outside the frame.
		return true;
	}
	//判断移动或缩放后选框是否超出图片区域
	public boolean isOutOfBound(int x_offset,int y_offset,int flag){
		// Tests the frame after a proposed step against imageArea. flag is the corner number, and
		// any other value, such as 0 from the move branch, checks all four edges with both
		// offsets. For example, left bound 50, corner x 60 and step -15 give 45 < 50, so the step
		// is refused.
		if(flag == 1){
			//左上
			if(four_corner_coordinate_positions[0][0]+x_offset< imageArea[0]) return true;//左边
			if(four_corner_coordinate_positions[0][1]+y_offset< imageArea[1]) return true;//上边
			//右边和下面的逻辑不操作
		}else if(flag == 2){
			//右上
			if(four_corner_coordinate_positions[0][0]< imageArea[0]) return true;
			// For the top-right and bottom-left corners, the edges that stay put are checked
			// without an offset, so a frame already past those edges also blocks the step.
			if(four_corner_coordinate_positions[0][1]+y_offset< imageArea[1]) return true;
			if(four_corner_coordinate_positions[3][0]+x_offset> imageArea[2]) return true;
			if(four_corner_coordinate_positions[3][1]> imageArea[3]) return true;
		}else if (flag ==3){
			//左下
			if(four_corner_coordinate_positions[0][0]+x_offset< imageArea[0]) return true;
			if(four_corner_coordinate_positions[0][1]< imageArea[1]) return true;
			if(four_corner_coordinate_positions[3][0]> imageArea[2]) return true;
			if(four_corner_coordinate_positions[3][1]+y_offset> imageArea[3]) return true;
		}else if(flag == 4){
			//右下
			if(four_corner_coordinate_positions[3][0]+x_offset> imageArea[2]) return true;
			if(four_corner_coordinate_positions[3][1]+y_offset> imageArea[3]) return true;
		}else {
			//移动
			if(four_corner_coordinate_positions[0][0]+x_offset< imageArea[0]) return true;
			if(four_corner_coordinate_positions[0][1]+y_offset< imageArea[1]) return true;
			if(four_corner_coordinate_positions[3][0]+x_offset> imageArea[2]) return true;
			if(four_corner_coordinate_positions[3][1]+y_offset> imageArea[3]) return true;
		}
		return false;
	}
	//设置图片区域和选框边长
	public void setImageArea(float[] imageArea,float size){
		// Stores a reference to the caller's array, so later writes to it change the bounds. The
		// new size reaches the corner array and the paddings only at the next onLayout; invalidate
		// just redraws.
		this.imageArea=imageArea;
		this.borderLength=size;
		invalidate();
	}

	/**
	 * Instance field, unlike the other touch flags, which are static.
	 */
	private boolean IF_SCANNING_SHOW = false;

	/**
	 * Called last in the constructor and empty, so every size comes from the field initializers
	 * and onLayout.
	 */
	private void init() {
	}

}
