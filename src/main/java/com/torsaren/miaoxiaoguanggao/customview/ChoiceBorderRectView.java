/*
 * Draws a crop frame over the view: outside the frame the view is dimmed, the frame gets a colored
 * border and white corner brackets, and a thirds grid shows while a finger is down. onLayout
 * centers the frame and fills the corner array. onTouchEvent then either moves the frame or
 * resizes it from one corner, keeping width to height at 1.8, and invalidates so onDraw repaints
 * from the same array and paddings. Every step is checked against imageArea, which setImageArea
 * supplies before any drag. The corner array, chosen corner, mode flags and offset lists are
 * static, so all instances share them.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.torsaren.miaoxiaoguanggao.R;

import java.util.ArrayList;

public class ChoiceBorderRectView extends View
{
	private float borderWidth;
	private float borderHeight;
	private float leftpadding;
	private float toppadding;

	/**
	 * The density is cut to a whole number before scaling, so a density of 2.75 scales by 2 and
	 * the default frame is 480 by 268 pixels.
	 */
	private float scale = (int)getResources().getDisplayMetrics().density;
	private float clipWidth = 240 * scale;
	private float clipHeight = 134 * scale;

	private float RECT_BORDER_WITH = 3 * scale;//设置八个角边框的宽度
	private float RECT_CORNER_WITH = 6 * scale;
	private float RECT_CORNER_HEIGHT = 20 * scale;//四个角的长度
	/**
	 * These offsets push the thick corner strokes outside the thinner border. At scale 3: border
	 * 9, corner 18, cornerArmInset 4.5, cornerArmOutset 13.5.
	 */
	private float cornerArmInset = (RECT_CORNER_WITH - RECT_BORDER_WITH) / 2;
	private float cornerArmOutset = (RECT_CORNER_WITH + RECT_BORDER_WITH) / 2;
	private float startx = 0; //记录当前XY坐标
	private float starty = 0;
	private float offsetX = 0;//两坐标之间的偏移量
	private float offsetY = 0;
	/**
	 * Index 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right, each {x, y} in view pixels;
	 * onDraw and the touch code read it, so onLayout has to run first.
	 */
	public static float[][] four_corner_coordinate_positions;//存放左上、右上、左下、右下四个角坐标值;
	/**
	 * Read in ACTION_MOVE as 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right.
	 */
	private static int WHICH_ZOOM_CORNER = 1;//用以标识那个角落放大
	private static boolean NOTHING_DO = false;//若没有任何操作则为true;
	private static boolean MOVE_OR_ZOOM_STATE = false;//若等于true则表明移动;否则放大
	/**
	 * Cumulative offsets from the press point, one per move event; the difference of the last two
	 * is the step applied.
	 */
	private static java.util.ArrayList<Float> offsetxs,offsetys;//存在一个滑动的轨迹offset
	/**
	 * Read as {left, top, right, bottom}: the bound checks treat indexes 0 and 1 as minimums and 2
	 * and 3 as maximums.
	 */
	public float[] imageArea;//图像区域

	private boolean IF_SCANNING_SHOW = false;//判断是否显示网格
	Paint paint;

	public ChoiceBorderRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		init();
	}

	private void init(){
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		borderHeight = getHeight();
		borderWidth = getWidth();
		Log.i("borderHeight", ""+scale);
		Log.i("borderHeight", ""+borderHeight);
		Log.i("borderHeight", ""+borderWidth);
		Log.i("borderHeight", ""+clipWidth);
		Log.i("borderHeight", ""+clipHeight);
		// The paddings are truncated to whole pixels; for example, a 1080 by 1200 view with a 720
		// by 402 frame gives left 180 and top 399. Every layout pass re-centers the frame, which
		// replaces any earlier drag or resize.
		leftpadding = (int) ((borderWidth - clipWidth) / 2);
		toppadding = (int) ((borderHeight - clipHeight) / 2);
		four_corner_coordinate_positions = new float[][]{{leftpadding, toppadding}, {leftpadding + clipWidth, toppadding }, {leftpadding, toppadding + clipHeight}, {
				leftpadding + clipWidth, toppadding + clipHeight }};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint = new Paint();
		paint.setColor(Color.parseColor("#aa000000"));
		paint.setStyle(Paint.Style.FILL);
		// The left and right strips run the full height; the top and bottom strips cover only the
		// frame's width. The bottom strip starts at toppadding + clipWidth / 1.8, the height the
		// touch code keeps.
		canvas.drawRect(0, 0, leftpadding, borderHeight, paint);//左遮蔽
		canvas.drawRect(leftpadding, 0, leftpadding+clipWidth, toppadding, paint);//上遮蔽
		canvas.drawRect(leftpadding+clipWidth, 0, borderWidth, borderHeight, paint);//右遮蔽
		canvas.drawRect(leftpadding, (toppadding + (clipWidth / 1.8f)), leftpadding+clipWidth, borderHeight, paint);//下遮蔽

		paint.setColor(getResources().getColor(R.color.xgg_base_color));
		paint.setStrokeWidth(RECT_BORDER_WITH);//设置八个角边框的宽度
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(four_corner_coordinate_positions[0][0],four_corner_coordinate_positions[0][1],four_corner_coordinate_positions[3][0],four_corner_coordinate_positions[3][1], paint);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(RECT_CORNER_WITH);
		// Each bracket arm is centered cornerArmInset outside the border line, so its inner edge
		// lines up with the border's inner edge. The top-left horizontal arm starts
		// cornerArmOutset out so it also covers the outer corner. At scale 3 it runs at y0 - 4.5,
		// from x0 - 13.5 to x0 + 55.5.
		paint.setAntiAlias(true);
		//四个边角专用
		//左上
		canvas.drawLine(four_corner_coordinate_positions[0][0] - cornerArmOutset, four_corner_coordinate_positions[0][1] - cornerArmInset,
				four_corner_coordinate_positions[0][0] - cornerArmInset + RECT_CORNER_HEIGHT, four_corner_coordinate_positions[0][1] - cornerArmInset, paint);
		canvas.drawLine(four_corner_coordinate_positions[0][0] - cornerArmInset, four_corner_coordinate_positions[0][1] - cornerArmOutset,
				four_corner_coordinate_positions[0][0] - cornerArmInset, four_corner_coordinate_positions[0][1] - cornerArmInset + RECT_CORNER_HEIGHT, paint);
		//左下
		canvas.drawLine(four_corner_coordinate_positions[2][0] - cornerArmOutset, four_corner_coordinate_positions[2][1] + cornerArmInset,
				four_corner_coordinate_positions[2][0] - cornerArmInset + RECT_CORNER_HEIGHT, four_corner_coordinate_positions[2][1] + cornerArmInset, paint);
		canvas.drawLine(four_corner_coordinate_positions[2][0] - cornerArmInset, four_corner_coordinate_positions[2][1] + cornerArmInset,
				four_corner_coordinate_positions[2][0] - cornerArmInset, four_corner_coordinate_positions[2][1] + cornerArmInset - RECT_CORNER_HEIGHT, paint);
		//右上
		canvas.drawLine(four_corner_coordinate_positions[1][0] + cornerArmInset, four_corner_coordinate_positions[1][1] - cornerArmInset,
				four_corner_coordinate_positions[1][0] + cornerArmInset - RECT_CORNER_HEIGHT, four_corner_coordinate_positions[1][1] - cornerArmInset, paint);
		canvas.drawLine(four_corner_coordinate_positions[1][0] + cornerArmInset, four_corner_coordinate_positions[1][1] - cornerArmOutset,
				four_corner_coordinate_positions[1][0] + cornerArmInset, four_corner_coordinate_positions[1][1] - cornerArmInset + RECT_CORNER_HEIGHT, paint);
		//右下
		canvas.drawLine(four_corner_coordinate_positions[3][0] + cornerArmOutset, four_corner_coordinate_positions[3][1] + cornerArmInset,
				four_corner_coordinate_positions[3][0] + cornerArmInset - RECT_CORNER_HEIGHT, four_corner_coordinate_positions[3][1] + cornerArmInset, paint);
		canvas.drawLine(four_corner_coordinate_positions[3][0] + cornerArmInset, four_corner_coordinate_positions[3][1] + cornerArmInset,
				four_corner_coordinate_positions[3][0] + cornerArmInset, four_corner_coordinate_positions[3][1] + cornerArmInset - RECT_CORNER_HEIGHT, paint);
		//网格
		if(IF_SCANNING_SHOW){
			// The vertical lines split the width into thirds. The horizontal lines sit clipWidth /
			// 6 in from the top and bottom, 120 pixels for a 720-wide frame, and stop
			// cornerArmInset short of the border.
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(1);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			//Vertical
			canvas.drawLine(four_corner_coordinate_positions[0][0] + (clipWidth/3),four_corner_coordinate_positions[0][1] + cornerArmInset,
					four_corner_coordinate_positions[2][0] + (clipWidth/3),four_corner_coordinate_positions[2][1] - cornerArmInset, paint);
			canvas.drawLine(four_corner_coordinate_positions[1][0] - (clipWidth/3),four_corner_coordinate_positions[1][1] + cornerArmInset,
					four_corner_coordinate_positions[3][0] - (clipWidth/3),four_corner_coordinate_positions[3][1] - cornerArmInset, paint);
			//Horizontal
			canvas.drawLine(four_corner_coordinate_positions[0][0] + cornerArmInset,four_corner_coordinate_positions[0][1] + (int) (clipWidth / 6),
					four_corner_coordinate_positions[1][0] - cornerArmInset,four_corner_coordinate_positions[1][1] + (int) (clipWidth / 6), paint);
			canvas.drawLine(four_corner_coordinate_positions[2][0] + cornerArmInset,four_corner_coordinate_positions[2][1] - (int) (clipWidth / 6),
					four_corner_coordinate_positions[3][0] - cornerArmInset,four_corner_coordinate_positions[3][1] - (int) (clipWidth / 6), paint);
		}

	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 * 触摸事件;
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true on every event so the view keeps getting the rest of each gesture.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			offsetxs = new java.util.ArrayList<>();
			offsetys = new java.util.ArrayList<>();
			// The four tests below run in order and the last true one wins; if none holds, the
			// corner from the previous gesture remains. In a frame larger than 2 *
			// RECT_CORNER_HEIGHT each way, a press near bottom-right passes only the first test
			// and gets 4, and a press near top-left passes only the last and gets 1. So a press
			// near a corner selects that same corner.
			startx = event.getX();
			starty = event.getY();
			//按下点相对某个角的位置决定缩放其对角
			if(startx > (four_corner_coordinate_positions[0][0] + RECT_CORNER_HEIGHT) && starty > (four_corner_coordinate_positions[0][1] + RECT_CORNER_HEIGHT)){//左上
				WHICH_ZOOM_CORNER =4;//右下
			}
			if(startx < (four_corner_coordinate_positions[1][0] - RECT_CORNER_HEIGHT) && starty > four_corner_coordinate_positions[1][1] + RECT_CORNER_HEIGHT){//右上
				WHICH_ZOOM_CORNER =3;//左下
			}
			if(startx > (four_corner_coordinate_positions[2][0] + RECT_CORNER_HEIGHT)  && starty < (four_corner_coordinate_positions[2][1] - RECT_CORNER_HEIGHT)){//左下
				WHICH_ZOOM_CORNER =2;//右上
			}
			if(startx < (four_corner_coordinate_positions[3][0] - RECT_CORNER_HEIGHT)  && starty < (four_corner_coordinate_positions[3][1] - RECT_CORNER_HEIGHT)){//右下
				WHICH_ZOOM_CORNER =1;//左上
			}
			// A press outside the frame sets NOTHING_DO, so later moves skip the resize branches.
			if(startx < leftpadding || startx > (leftpadding+clipWidth) || starty < toppadding || starty > (toppadding+(clipWidth / 1.8f))){//在figure以外的地方
				NOTHING_DO = true;
			}else{
				NOTHING_DO = false;//areas can be detected;
				// Move mode covers the frame minus a RECT_CORNER_HEIGHT square at each corner. The
				// first clause is the full-height band between those squares, the second the
				// full-width band; a press in a corner square resizes instead.
				if(startx > four_corner_coordinate_positions[0][0] + RECT_CORNER_HEIGHT && startx < four_corner_coordinate_positions[1][0] - RECT_CORNER_HEIGHT &&
						starty > four_corner_coordinate_positions[0][1] && starty < four_corner_coordinate_positions[2][1] ||
						startx > four_corner_coordinate_positions[0][0] && startx < four_corner_coordinate_positions[1][0] &&
								starty > four_corner_coordinate_positions[0][1]  + RECT_CORNER_HEIGHT && starty < four_corner_coordinate_positions[2][1] - RECT_CORNER_HEIGHT){//move
					MOVE_OR_ZOOM_STATE = true;
					IF_SCANNING_SHOW = true;
					invalidate();
				}else{
					MOVE_OR_ZOOM_STATE = false;
					IF_SCANNING_SHOW = true;
					invalidate();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// The chosen corner and NOTHING_DO are left as they are until the next press.
			MOVE_OR_ZOOM_STATE = false;
			IF_SCANNING_SHOW = false;
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			// For example, a finger pressed at x 100 that reports 103 and then 107 records 3 and
			// 7, which gives steps of 3 and then 4.
			offsetX = event.getX() - startx; ///移动后的位置
			offsetY = event.getY() - starty;
			offsetxs.add(offsetX);
			offsetys.add(offsetY);
			if(MOVE_OR_ZOOM_STATE){//move
				float dx = offsetX;
				float dy = offsetY;
				if(offsetxs.size()>=2){
					dx = offsetxs.get(offsetxs.size()-1) - offsetxs.get(offsetxs.size()-2);
					dy = offsetys.get(offsetys.size()-1) - offsetys.get(offsetys.size()-2);
				}
				// Status 0 checks the whole shifted frame. Any overflow cancels both axes, so
				// pushing into one edge also stops sliding along it.
				if(isOutOfBound(dx,dy,0)){
					dx = 0;
					dy = 0;
				}
				// The paddings track the top-left corner so the dimming in onDraw follows the
				// frame.
				leftpadding += dx;
				toppadding += dy;
				four_corner_coordinate_positions[0][0] += dx;
				four_corner_coordinate_positions[1][0] += dx;
				four_corner_coordinate_positions[2][0] += dx;
				four_corner_coordinate_positions[3][0] += dx;
				four_corner_coordinate_positions[0][1] += dy;
				four_corner_coordinate_positions[1][1] += dy;
				four_corner_coordinate_positions[2][1] += dy;
				four_corner_coordinate_positions[3][1] += dy;
			}
			else if(NOTHING_DO){
				break;
			}
			//zoom
			else if(WHICH_ZOOM_CORNER ==4){//右下
				// Only the horizontal step resizes, and height follows as dx / 1.8; for example,
				// dx 18 widens by 18 and lowers the bottom by 10. The top-left corner is fixed, so
				// the paddings stay, and a step that would bring the width to zero or below is
				// dropped.
				float dx = offsetX;
				float dy = offsetY;
				if(offsetxs.size()>=2){
					dx = offsetxs.get(offsetxs.size()-1) - offsetxs.get(offsetxs.size()-2);
					dy = offsetys.get(offsetys.size()-1) - offsetys.get(offsetys.size()-2);
				}
				if(isOutOfBound(dx,dx/1.8f,4) || clipWidth + dx <= 0){
					dx = 0;
					dy = 0;
				}
				four_corner_coordinate_positions[1][0] += dx;
				four_corner_coordinate_positions[2][1] += dx/1.8f;
				four_corner_coordinate_positions[3][0] += dx;
				four_corner_coordinate_positions[3][1] += dx/1.8f;
				clipWidth += dx;
			}
			else if(WHICH_ZOOM_CORNER ==2){//右上
				// The bottom-left corner stays put: the right edge moves by dx and the top rises
				// by dx / 1.8, so toppadding falls by the same amount. The bounds are checked
				// inline against the image's right and top.
				float dx = offsetX;
				float dy = offsetY;
				if(offsetxs.size()>=2){
					dx = offsetxs.get(offsetxs.size()-1) - offsetxs.get(offsetxs.size()-2);
				}
				if(four_corner_coordinate_positions[1][0]+dx > imageArea[2] || four_corner_coordinate_positions[1][1]-(dx/1.8f) < imageArea[1] || clipWidth + dx <= 0){
					dx = 0;
					dy = 0;
				}
				//坐标重设 右上角
				four_corner_coordinate_positions[0][1] -= (dx/1.8f);
				four_corner_coordinate_positions[1][1] -= (dx/1.8f);
				four_corner_coordinate_positions[1][0] += dx;
				four_corner_coordinate_positions[3][0] += dx;
				toppadding -= (dx/1.8f);
				clipWidth += dx;
			}else if(WHICH_ZOOM_CORNER ==3){//左下
				float dx = offsetX;
				float dy = offsetY;
				if(offsetxs.size()>=2){
					dx = offsetxs.get(offsetxs.size()-1) - offsetxs.get(offsetxs.size()-2);
				}
				if(four_corner_coordinate_positions[2][0]+dx < imageArea[0] || four_corner_coordinate_positions[2][1]-(dx/1.8f) > imageArea[3] || clipWidth - dx <= 0){
					dx = 0;
					dy = 0;
				}
				//坐标重设 左下角
				four_corner_coordinate_positions[0][0] += dx;
				four_corner_coordinate_positions[2][1] -= (dx/1.8f);
				four_corner_coordinate_positions[2][0] += dx;
				four_corner_coordinate_positions[3][1] -= (dx/1.8f);
				leftpadding += dx;
				clipWidth -= dx;

			}else if(WHICH_ZOOM_CORNER ==1){//左上
				// The bottom-right corner stays put: the left and top edges move by dx and dx /
				// 1.8, so dragging right shrinks the frame. Status 1 checks only the top-left
				// corner.
				float dx = offsetX;
				float dy = offsetY;
				if(offsetxs.size()>=2){
					dx = offsetxs.get(offsetxs.size()-1) - offsetxs.get(offsetxs.size()-2);
				}
				if(isOutOfBound(dx,dx/1.8f,1) || clipWidth - dx <= 0){
					dx = 0;
					dy = 0;
				}
				four_corner_coordinate_positions[0][0] += dx;
				four_corner_coordinate_positions[0][1] += dx/1.8f;
				four_corner_coordinate_positions[1][1] += dx/1.8f;
				four_corner_coordinate_positions[2][0] += dx;
				toppadding += dx/1.8f;
				leftpadding += dx;
				clipWidth -= dx;
			}
			Log.i("dx","haha");
			invalidate();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * 判断是否移动或者缩放是否超出边界.
	 * @param dx
	 * @param dy
	 * @param status
	 * @return
	 */
	public boolean isOutOfBound(float dx, float dy, int status){
		// Returns true when the step would leave imageArea. Statuses 1 and 4 check only the corner
		// those resizes move. Any other status, including 0 for a move, checks all four edges
		// shifted by (dx, dy).
		if(status == 1)//left top corner;
			return four_corner_coordinate_positions[0][0]+dx < imageArea[0] || four_corner_coordinate_positions[0][1]+dy <imageArea[1];
		else if(status == 2)//right top corner
			return four_corner_coordinate_positions[0][0]+dx < imageArea[0] || four_corner_coordinate_positions[0][1]+dy <imageArea[1] ||
					four_corner_coordinate_positions[3][0]+dx>imageArea[2] || four_corner_coordinate_positions[3][1]+dy > imageArea[3];
		else if(status == 3)//left bottom corner
			return four_corner_coordinate_positions[0][0]+dx < imageArea[0] || four_corner_coordinate_positions[0][1]+dy <imageArea[1] ||
					four_corner_coordinate_positions[3][0]+dx>imageArea[2] || four_corner_coordinate_positions[3][1]+dy > imageArea[3];
		else if(status == 4)//right down corner
			return four_corner_coordinate_positions[3][0]+dx > imageArea[2] || four_corner_coordinate_positions[3][1]+dy > imageArea[3];
		return four_corner_coordinate_positions[0][0]+dx < imageArea[0] || four_corner_coordinate_positions[0][1]+dy <imageArea[1] ||
				four_corner_coordinate_positions[3][0]+dx>imageArea[2] || four_corner_coordinate_positions[3][1]+dy > imageArea[3];//move
	}

	/**
	 * 设置图片区域，用以判断裁剪区是否超出图像;
	 * @param imageArea
	 * @param clipWidth
	 */
	public void setImageArea(float[] imageArea,float clipWidth){
		Log.i("iamgearea",imageArea[0]+","+imageArea[1]);
		// The array is kept, not copied, and every later drag reads it.
		this.imageArea = imageArea;
		this.clipWidth = clipWidth;
		// For example, a width of 540 gives a height of 300. The corners and paddings are rebuilt
		// from these values only in onLayout.
		clipHeight = (int) (this.clipWidth / 1.8f);
		invalidate();
	}
}
