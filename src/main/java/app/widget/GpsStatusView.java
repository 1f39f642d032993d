/*
 * Shows satellite positioning status as a sky view beside or above text readouts, in one of three
 * layouts picked by layoutType: 0 gives the full grid of six metric cells with signal bars and a
 * per-constellation summary, 1 a compact vertical card, and any other value a compact horizontal
 * card. The constructor builds the views and binds GnssHub's current state. bindState rewrites
 * every readout from a GpsState, and refresh feeds it GpsState.sample(). satelliteListener is
 * registered with GnssHub only while the view is attached. Sizing is split in two: onMeasure
 * enlarges the sky view and decides whether the compact wide row shows, while onSizeChanged and
 * layoutSummary shrink cell text and drop rows that no longer fit.
 */
package app.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.GnssHub;
import app.action.GpsState;
import app.action.MapLaunchHelper;
import app.dalrovo.StringConcatUtil;
import app.launcher.AppUtils;
import app.pet.SpeedListener;
import app.ui.ScaledContext;
import app.ui.UiStyle;
import launcher.ui.ActionClickListener4;

/** 卫星定位状态视图：天空图加精度、方向、信号、卫星数和海拔；紧凑版为文字行，竖向版把天空图放在上方。 */
public final class GpsStatusView extends LinearLayout implements Refreshable {
	/**
	 * True for every layoutType except 0; since vertical implies compact, the full grid is always
	 * laid out horizontally.
	 */
	public final boolean compact;
	public final boolean vertical;
	public final CompassView skyView;
	public TextView accuracyText;
	public TextView headingText;
	public TextView signalText;
	public TextView satsUsedText;
	public TextView altitudeText;
	public TextView verticalAccuracyText;
	public LinearLayout detailsGrid;
	public LinearLayout compactRow;
	public TextView primaryText;
	public TextView secondaryText;
	public TextView detailText;
	public TextView compactSatsText;
	public TextView compactAltitudeText;
	public TextView compactSignalText;
	public SignalBarsView barView;
	public TextView summaryText;
	public TextView permissionText;
	/**
	 * In the compact horizontal layout this holds compactRow's params, not the sky view's;
	 * setFacts switches it between 0x0 and wrap content.
	 */
	public LayoutParams skyLayoutParams;
	public LayoutParams detailsLayoutParams;
	public final SpeedListener satelliteListener=new SpeedListener(this,3);
	/**
	 * Width in px each grid cell may use, set in onSizeChanged; it stays 0 until the first size
	 * change, which makes fitText return at once.
	 */
	public int maxTextWidth;
	/**
	 * Result of the last layoutSummary check on whether the summary line fits under the grid.
	 */
	public boolean textFits;
	/**
	 * Set by bindState once permission exists and cleared when it is missing; onMeasure considers
	 * the wide compact row only while this is true.
	 */
	public boolean wideLayout;

	public GpsStatusView(ScaledContext context,int layoutType) {
		super(context);
		compact=layoutType!=0;
		vertical=layoutType==1;
		setOrientation(vertical?VERTICAL:HORIZONTAL);
		setGravity(vertical?Gravity.CENTER:Gravity.CENTER_VERTICAL);
		int padding=UiStyle.dpToPx(context,compact?8:16);
		setPadding(padding,padding,padding,padding);
		// Starting sky size in dp; in the full and vertical layouts onMeasure may enlarge it to
		// fit the space it is given.
		int size=vertical?72:compact?52:104;
		skyView=new CompassView(context,!compact);
		addView(skyView,new LayoutParams(
		UiStyle.dpToPx(context,size),UiStyle.dpToPx(context,size)));
		LinearLayout column=new LinearLayout(context);
		column.setOrientation(VERTICAL);
		if(compact){
			LinearLayout primaryRow=new LinearLayout(context);
			primaryRow.setOrientation(HORIZONTAL);
			WidgetUtils.refreshColors();
			primaryText=UiStyle.createBoldTextView(context,"",22,WidgetUtils.colorPrimary);
			primaryText.setSingleLine(true);
			primaryText.setEllipsize(TextUtils.TruncateAt.END);
			WidgetUtils.refreshColors();
			secondaryText=UiStyle.createBoldTextView(context,"",15,WidgetUtils.colorPrimary);
			secondaryText.setSingleLine(true);
			secondaryText.setEllipsize(TextUtils.TruncateAt.END);
			primaryRow.addView(primaryText,new LayoutParams(
			LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			LayoutParams secondaryParams=new LayoutParams(
			LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			secondaryParams.leftMargin=UiStyle.dpToPx(context,10);
			primaryRow.addView(secondaryText,secondaryParams);
			column.addView(primaryRow,new LayoutParams(
			LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			WidgetUtils.refreshColors();
			detailText=UiStyle.createTextView(context,"",12,WidgetUtils.colorSecondary);
			detailText.setSingleLine(true);
			detailText.setEllipsize(TextUtils.TruncateAt.END);
			LayoutParams detailParams=new LayoutParams(
			LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			detailParams.topMargin=UiStyle.dpToPx(context,2);
			column.addView(detailText,detailParams);
		}else{
			detailsGrid=new LinearLayout(context);
			detailsGrid.setOrientation(VERTICAL);
			accuracyText=createValueText(context);
			headingText=createValueText(context);
			signalText=createValueText(context);
			satsUsedText=createValueText(context);
			altitudeText=createValueText(context);
			verticalAccuracyText=createValueText(context);
			// Three rows of two equal-weight cells: accuracy and heading, signal and satellites,
			// altitude and vertical accuracy. The half-width rule in onSizeChanged depends on this
			// pairing.
			detailsGrid.addView(createPairRow(context,
			createMetricColumn(context,accuracyText,"精度"),
			createMetricColumn(context,headingText,"方向")),
			new LayoutParams(
			LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			LayoutParams signalRowParams=new LayoutParams(
			LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			signalRowParams.topMargin=UiStyle.dpToPx(context,8);
			detailsGrid.addView(createPairRow(context,
			createMetricColumn(context,signalText,"信号"),
			createMetricColumn(context,satsUsedText,"用上 / 可见")),
			signalRowParams);
			LayoutParams altitudeRowParams=new LayoutParams(
			LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			altitudeRowParams.topMargin=UiStyle.dpToPx(context,8);
			detailsGrid.addView(createPairRow(context,
			createMetricColumn(context,altitudeText,"海拔"),
			createMetricColumn(context,verticalAccuracyText,"垂直精度")),
			altitudeRowParams);
			column.addView(detailsGrid,new LayoutParams(
			LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			barView=new SignalBarsView(context);
			LayoutParams barParams=new LayoutParams(
			LayoutParams.MATCH_PARENT,UiStyle.dpToPx(context,16));
			barParams.topMargin=UiStyle.dpToPx(context,10);
			column.addView(barView,barParams);
			WidgetUtils.refreshColors();
			summaryText=UiStyle.createTextView(context,"",12,WidgetUtils.colorTertiary);
			LinearLayout.LayoutParams summaryParams=new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			summaryParams.topMargin=UiStyle.dpToPx(context,6);
			// The summary and the permission prompt start hidden; bindState and layoutSummary
			// decide when they show.
			summaryText.setVisibility(GONE);
			column.addView(summaryText,summaryParams);
			WidgetUtils.refreshColors();
			permissionText=UiStyle.createTextView(context,
			"没有定位权限\n点一下去授权",15,WidgetUtils.colorSecondary);
			permissionText.setVisibility(GONE);
			column.addView(permissionText,new LayoutParams(
			LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		}
		if(vertical){
			column.setGravity(Gravity.CENTER_HORIZONTAL);
			LayoutParams columnParams=new LayoutParams(
			LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			columnParams.topMargin=UiStyle.dpToPx(context,8);
			addView(column,columnParams);
		}else{
			// Zero width with weight 1 lets the text column take whatever width the sky view
			// leaves.
			LayoutParams columnParams=new LayoutParams(0,LayoutParams.WRAP_CONTENT,1);
			columnParams.leftMargin=UiStyle.dpToPx(context,compact?12:16);
			addView(column,columnParams);
			if(compact){
				compactRow=new LinearLayout(context);
				compactRow.setOrientation(HORIZONTAL);
				compactRow.setGravity(Gravity.CENTER_VERTICAL);
				WidgetUtils.refreshColors();
				compactSatsText=UiStyle.createBoldTextView(context,"",15,
				WidgetUtils.colorPrimary);
				compactSatsText.setSingleLine(true);
				compactSatsText.setEllipsize(TextUtils.TruncateAt.END);
				WidgetUtils.refreshColors();
				compactAltitudeText=UiStyle.createBoldTextView(context,"",15,
				WidgetUtils.colorPrimary);
				compactAltitudeText.setSingleLine(true);
				compactAltitudeText.setEllipsize(TextUtils.TruncateAt.END);
				WidgetUtils.refreshColors();
				compactSignalText=UiStyle.createBoldTextView(context,"",15,
				WidgetUtils.colorPrimary);
				compactSignalText.setSingleLine(true);
				compactSignalText.setEllipsize(TextUtils.TruncateAt.END);
				compactRow.addView(createLabeledView(context,compactSatsText,"用上 / 可见"));
				LayoutParams altitudeParams=new LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				altitudeParams.leftMargin=UiStyle.dpToPx(context,14);
				compactRow.addView(createLabeledView(context,compactAltitudeText,"海拔"),altitudeParams);
				LayoutParams signalParams=new LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				signalParams.leftMargin=UiStyle.dpToPx(context,14);
				compactRow.addView(createLabeledView(context,compactSignalText,"信号"),signalParams);
				// The compact row starts collapsed to 0x0; setFacts opens it only when onMeasure
				// chooses the wide layout.
				skyLayoutParams=new LayoutParams(0,0);
				addView(compactRow,skyLayoutParams);
				// Kept so setFacts can collapse the detail line to height 0 while the wide row
				// shows the same values.
				detailsLayoutParams=(LayoutParams)detailText.getLayoutParams();
			}
		}
		// Binds at once so the view has content before the listener is registered on attach.
		GnssHub sensor=GnssHub.getInstance(context);
		bindState(sensor.state);
	}
	@Override
	public final void refresh(){bindState(GpsState.sample());}
	public final void bindState(GpsState state){
		Context context=getContext();
		// Without permission the readouts give way to a prompt and the whole view becomes
		// clickable. The early return leaves the other values as they were; in the full layout
		// they stay hidden with detailsGrid.
		if(!state.hasPermission){
			if(compact){
				primaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				UiStyle.getScaledTextSize(context,13));
				primaryText.setText("没有定位权限");
				WidgetUtils.refreshColors();
				primaryText.setTextColor(WidgetUtils.colorPrimary);
				secondaryText.setVisibility(GONE);
				detailText.setText("点一下去授权");
				// Clearing wideLayout makes the next onMeasure collapse the compact row, so only
				// the prompt shows.
				wideLayout=false;
			}else{
				detailsGrid.setVisibility(GONE);
				barView.setVisibility(GONE);
				summaryText.setVisibility(GONE);
				permissionText.setVisibility(VISIBLE);
			}
			skyView.setSats(null);
			skyView.setHeading(-1);
			setOnClickListener(new ActionClickListener4(1,context));
			setClickable(true);
			return;
		}
		// Drops the click target set by the permission prompt.
		setOnClickListener(null);
		setClickable(false);
		skyView.setSats(state.satellites);
		skyView.setHeading(state.heading);
		boolean fresh=state.isFresh();
		String headingLabel;
		// A negative or NaN heading means none is known, and a dash is shown.
		if(state.heading<0||Float.isNaN(state.heading)){
			headingLabel="—";
		}else{
			// %360 folds a heading that rounds to 360 back to 0°. The label index is the nearest
			// of eight 45° sectors: a heading of 350 that normalizeAngle keeps as 350 gives
			// 350/45≈7.78, which rounds to 8, and %8 wraps that to label 0.
			int degrees=Math.round(MapLaunchHelper.normalizeAngle(state.heading))%360;
			headingLabel=MapLaunchHelper.compassLabels[
			Math.round(MapLaunchHelper.normalizeAngle(degrees)/45)%8]+" "
			+degrees+"°";
		}
		// Null when averageCn0 is negative, so the compact detail line leaves the signal part out.
		String signalLabel=(state.averageCn0>=0)?
		Math.round(state.averageCn0)+" dB "
		+MapLaunchHelper.strengthLabel(state.averageCn0):null;
		String countText=state.usedCount+" / "+state.satelliteCount;
		// The values drawn from state.accuracy show only for a fresh fix whose accuracy is a
		// number; otherwise their cells fall back to a dash.
		boolean horizontalOk=fresh&&!Double.isNaN(state.accuracy);
		if(compact){
			primaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
			UiStyle.getScaledTextSize(context,fresh?22:16));
			// The primary line shows state.speed rounded, with a ± sign and metres. On a stale fix
			// it shows the searching text at a smaller 16 sp instead.
			primaryText.setText(fresh?"±"+Math.round(state.speed)+" m":"搜星中");
			WidgetUtils.refreshColors();
			primaryText.setTextColor(fresh?
			WidgetUtils.colorPrimary:WidgetUtils.colorSecondary);
			secondaryText.setText(headingLabel);
			// NaN fails >=0, so a NaN heading is hidden as well.
			secondaryText.setVisibility(state.heading>=0?VISIBLE:GONE);
			// Builds something like "7 / 12" plus the satellite unit, then the altitude part only
			// when horizontalOk and the signal part only when signalLabel exists, each joined by "
			// · ".
			StringBuilder detail=AppUtils.newBuilderWith(countText," 颗");
			if(horizontalOk)detail.append(" · 海拔 ")
			.append(MapLaunchHelper.formatDistance(state.accuracy,state.valid)).append(" m");
			if(signalLabel!=null)detail.append(" · ").append(signalLabel);
			detailText.setText(detail.toString());
			if(compactRow!=null){
				// The first bind after wideLayout was false requests a layout, because onMeasure
				// offers the wide row only while wideLayout is true.
				boolean wasWide=wideLayout;
				wideLayout=true;
				compactSatsText.setText(countText);
				compactAltitudeText.setText(
				horizontalOk?styleUnitText(
				MapLaunchHelper.formatDistance(state.accuracy,state.valid)," m"):"—");
				WidgetUtils.refreshColors();
				compactAltitudeText.setTextColor(
				horizontalOk?WidgetUtils.colorPrimary
				:WidgetUtils.colorSecondary);
				compactSignalText.setText(state.averageCn0>=0?
				styleUnitText(String.valueOf(Math.round(state.averageCn0))," dB"):"—");
				WidgetUtils.refreshColors();
				compactSignalText.setTextColor(state.averageCn0>=0?
				WidgetUtils.colorPrimary:WidgetUtils.colorSecondary);
				if(!wasWide)requestLayout();
			}
			return;
		}
		// Undoes an earlier permission prompt.
		detailsGrid.setVisibility(VISIBLE);
		permissionText.setVisibility(GONE);
		if(fresh){
			accuracyText.setText(styleUnitText("±"+Math.round(state.speed)," m"));
			WidgetUtils.refreshColors();
			accuracyText.setTextColor(WidgetUtils.colorPrimary);
		}else{
			accuracyText.setText("搜星中");
			WidgetUtils.refreshColors();
			accuracyText.setTextColor(WidgetUtils.colorSecondary);
		}
		headingText.setText(headingLabel);
		WidgetUtils.refreshColors();
		headingText.setTextColor(state.heading>=0
		?WidgetUtils.colorPrimary
		:WidgetUtils.colorSecondary);
		if(state.averageCn0>=0){
			signalText.setText(styleUnitText(String.valueOf(Math.round(state.averageCn0)),
			" dB ".concat(MapLaunchHelper.strengthLabel(state.averageCn0))));
			WidgetUtils.refreshColors();
			signalText.setTextColor(WidgetUtils.colorPrimary);
		}else{
			signalText.setText("—");
			WidgetUtils.refreshColors();
			signalText.setTextColor(WidgetUtils.colorSecondary);
		}
		satsUsedText.setText(countText);
		if(horizontalOk){
			altitudeText.setText(styleUnitText(
			MapLaunchHelper.formatDistance(state.accuracy,state.valid)," m"));
			WidgetUtils.refreshColors();
			altitudeText.setTextColor(WidgetUtils.colorPrimary);
		}else{
			altitudeText.setText("—");
			WidgetUtils.refreshColors();
			altitudeText.setTextColor(WidgetUtils.colorSecondary);
		}
		// The vertical accuracy cell shows hdop rounded, with a ± sign, only when the horizontal
		// values show and hdop is not negative.
		if(!(horizontalOk&&state.hdop>=0)){
			verticalAccuracyText.setText("—");
			WidgetUtils.refreshColors();
			verticalAccuracyText.setTextColor(WidgetUtils.colorSecondary);
		}else{
			verticalAccuracyText.setText(styleUnitText(
			"±"+Math.round(state.hdop)," m"));
			WidgetUtils.refreshColors();
			verticalAccuracyText.setTextColor(WidgetUtils.colorPrimary);
		}
		// Re-fits each cell to its new text; before the first size change maxTextWidth is 0 and
		// these calls return at once.
		fitText(accuracyText);
		fitText(headingText);
		fitText(signalText);
		fitText(satsUsedText);
		fitText(altitudeText);
		fitText(verticalAccuracyText);
		barView.setSats(state.satellites);
		// Constellations with a count of 0 or less are skipped: GPS 8, Beidou 0 and Galileo 3 give
		// "GPS 8 · Galileo 3".
		StringBuilder summary=new StringBuilder();
		appendCountItem(state.gpsCount,"GPS",summary);
		appendCountItem(state.beidouCount,"北斗",summary);
		appendCountItem(state.glonassCount,"GLONASS",summary);
		appendCountItem(state.galileoCount,"Galileo",summary);
		appendCountItem(state.otherCount,"其他",summary);
		summaryText.setText(summary);
		// Uses the current size. When called from the constructor the width and height are still
		// 0, so layoutSummary returns and onSizeChanged runs it later.
		layoutSummary(getWidth(),getHeight());
	}
	/** 逐步缩小字号，直到文字放得进半列宽。 */
	public final void fitText(TextView view){
		// Tries 17 sp down to 12 sp in 0.5 sp steps and keeps the first size that fits; if none
		// fits, the view stays at 12 sp and END ellipsizing cuts the text. toString drops spans,
		// so the smaller unit suffix is measured at full size.
		if(maxTextWidth<=0)return;
		String value=view.getText().toString();
		for(float size=17;size>=12;size-=0.5f){
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP,
			UiStyle.getScaledTextSize(getContext(),size));
			if(view.getPaint().measureText(value)<=maxTextWidth)return;
		}
	}
	/**
	 * Width left for the text column: the view width minus padding, the sky view's current width,
	 * and the full layout's 16 dp column margin.
	 */
	public final int availableWidth(int width){
		return width-getPaddingLeft()-getPaddingRight()
		-skyView.getLayoutParams().width-UiStyle.dpToPx(getContext(),16);
	}
	public static LinearLayout createMetricColumn(ScaledContext context,
	TextView valueView,String label){
		LinearLayout column=new LinearLayout(context);
		column.setOrientation(VERTICAL);
		// The value row's height is fixed at the line height of the initial 17 sp text, so
		// shrinking the text in fitText leaves the grid height unchanged.
		column.addView(valueView,new LayoutParams(
		LayoutParams.MATCH_PARENT,valueView.getLineHeight()));
		WidgetUtils.refreshColors();
		TextView labelText=UiStyle.createTextView(context,label,
		11,WidgetUtils.colorTertiary);
		labelText.setSingleLine(true);
		labelText.setEllipsize(TextUtils.TruncateAt.END);
		LayoutParams labelParams=new LayoutParams(
		LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		labelParams.topMargin=UiStyle.dpToPx(context,1);
		column.addView(labelText,labelParams);
		return column;
	}
	public static LinearLayout createLabeledView(ScaledContext context,
	TextView valueView,String label){
		LinearLayout column=new LinearLayout(context);
		column.setOrientation(VERTICAL);
		// Unlike createMetricColumn, both children here wrap their content.
		column.addView(valueView);
		WidgetUtils.refreshColors();
		TextView labelText=UiStyle.createTextView(context,label,
		11,WidgetUtils.colorTertiary);
		labelText.setSingleLine(true);
		labelText.setEllipsize(TextUtils.TruncateAt.END);
		column.addView(labelText);
		return column;
	}
	public static TextView createValueText(ScaledContext context){
		WidgetUtils.refreshColors();
		TextView view=UiStyle.createBoldTextView(context,"",17,WidgetUtils.colorPrimary);
		view.setSingleLine(true);
		view.setEllipsize(TextUtils.TruncateAt.END);
		return view;
	}
	public static LinearLayout createPairRow(ScaledContext context,
	LinearLayout left,LinearLayout right){
		LinearLayout row=new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		// Both cells get weight 1 over zero width, so each takes half of the row after the 8 dp
		// gap; onSizeChanged mirrors this split.
		row.addView(left,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
		LayoutParams rightParams=new LayoutParams(0,LayoutParams.WRAP_CONTENT,1);
		rightParams.leftMargin=UiStyle.dpToPx(context,8);
		row.addView(right,rightParams);
		return row;
	}
	public static SpannableString styleUnitText(String value,String unit){
		// The unit part, from value.length() to the end, is drawn at 70% size in the secondary
		// color: for "±5" and " m" the spans cover indices 2 to 4.
		SpannableString spannable=new SpannableString(StringConcatUtil.concat(value,unit));
		spannable.setSpan(new RelativeSizeSpan(0.7f),value.length(),spannable.length(),
		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		WidgetUtils.refreshColors();
		spannable.setSpan(new ForegroundColorSpan(WidgetUtils.colorSecondary),
		value.length(),spannable.length(),
		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}
	public static void appendCountItem(int count,String label,StringBuilder summary){
		if(count<=0)return;
		// The separator goes in only when an item is already there, so skipped counts leave no
		// stray dots.
		if(summary.length()>0)summary.append(" · ");
		summary.append(label).append(' ').append(count);
	}
	@Override
	public final void onAttachedToWindow(){
		super.onAttachedToWindow();
		GnssHub.getInstance(getContext()).addListener(satelliteListener,true);
	}
	@Override
	public final void onDetachedFromWindow(){
		GnssHub.getInstance(getContext()).removeListener(satelliteListener);
		super.onDetachedFromWindow();
	}
	@Override
	public final void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
		// Only the full and vertical layouts resize the sky view, and only when both dimensions
		// are exact and positive.
		if(!compact||vertical){
			int width=MeasureSpec.getSize(widthMeasureSpec);
			int height=MeasureSpec.getSize(heightMeasureSpec);
			if(MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.EXACTLY
			&&MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.EXACTLY
			&&width>0&&height>0){
				int contentWidth=width-getPaddingLeft()-getPaddingRight();
				int contentHeight=height-getPaddingTop()-getPaddingBottom();
				int minimum=UiStyle.dpToPx(getContext(),vertical?72:104);
				// The sky size is the larger of the dp minimum and a share of the content: up to
				// half the height when vertical (capped by width), up to 40% of the width when
				// horizontal (capped by height). At density 2, content of 500x200 px gives
				// min(200,200)=200, below the 208 px minimum, so the sky is 208 px.
				int maximum=vertical?Math.min(contentWidth,Math.round(contentHeight*0.50f))
				:Math.min(contentHeight,Math.round(contentWidth*0.40f));
				int skySize=Math.max(minimum,maximum);
				LayoutParams skyParams=(LayoutParams)skyView.getLayoutParams();
				// Changing the params before super.onMeasure makes this same pass use the new
				// size.
				if(skyParams.width!=skySize){
					skyParams.width=skySize;
					skyParams.height=skySize;
				}
			}
		}
		if(compactRow!=null){
			int width=MeasureSpec.getSize(widthMeasureSpec);
			int height=MeasureSpec.getSize(heightMeasureSpec);
			float density=getResources().getDisplayMetrics().density;
			// Example: 1080 px at density 3 and uiScale 1 is 360 dp, the least that allows the
			// wide row; with a height of 300 px the 3:1 ratio also holds.
			float smallestWidthDp=width/(density*UiStyle.uiScale);
			boolean desiredWide=wideLayout&&
			MeasureSpec.getMode(widthMeasureSpec)!=MeasureSpec.UNSPECIFIED
			&&MeasureSpec.getMode(heightMeasureSpec)!=MeasureSpec.UNSPECIFIED
			&&height>0&&smallestWidthDp>=360&&width>=height*3f;
			// A trial pass with unspecified width reports the natural width of the wide layout,
			// which is kept only if it fits in the given width.
			if(desiredWide){
				setFacts(true);
				super.onMeasure(MeasureSpec.makeMeasureSpec(
				0,MeasureSpec.UNSPECIFIED),heightMeasureSpec);
				desiredWide=getMeasuredWidth()<=width;
			}
			// Applied again so the final pass below uses the chosen layout even after the trial
			// pass.
			setFacts(desiredWide);
		}
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
	@Override
	public final void onSizeChanged(int width,int height,int oldWidth,int oldHeight){
		super.onSizeChanged(width,height,oldWidth,oldHeight);
		// The compact layouts have no grid cells or summary to size.
		if(compact)return;
		// Half of the text column after the 8 dp gap between paired cells; for example, 296 px
		// available minus 16 px gives 140 px per cell.
		int singleLineWidth=(availableWidth(width)-UiStyle.dpToPx(getContext(),8))/2;
		// Cells are re-fitted only when the cell width changes.
		if(singleLineWidth!=maxTextWidth){
			maxTextWidth=singleLineWidth;
			fitText(accuracyText);
			fitText(headingText);
			fitText(signalText);
			fitText(satsUsedText);
			fitText(altitudeText);
			fitText(verticalAccuracyText);
		}
		layoutSummary(width,height);
	}
	/**
	 * Switches between the wide row (compactRow wraps with a 12 dp margin, detail line collapsed
	 * to height 0) and the plain layout (row at 0x0, detail line back to wrap content with its 2
	 * dp top margin).
	 */
	private void setFacts(boolean wide){
		skyLayoutParams.width=wide?LayoutParams.WRAP_CONTENT:0;
		skyLayoutParams.height=wide?LayoutParams.WRAP_CONTENT:0;
		skyLayoutParams.leftMargin=wide?UiStyle.dpToPx(getContext(),12):0;
		detailsLayoutParams.height=wide?0:LayoutParams.WRAP_CONTENT;
		detailsLayoutParams.topMargin=wide?0:UiStyle.dpToPx(getContext(),2);
	}
	/** 高度不够时隐藏信号条和分系统统计。 */
	public final void layoutSummary(int width,int height){
		// Needs a real size, and does nothing while the permission prompt stands in for the grid.
		if(width<=0||height<=0||permissionText.getVisibility()==VISIBLE)return;
		int available=height-getPaddingTop()-getPaddingBottom();
		int barHeight=barView.getLayoutParams().height+
		((LinearLayout.LayoutParams)barView.getLayoutParams()).topMargin;
		// Relies on the grid's last measured height; the bar needs its 16 dp height plus its 10 dp
		// top margin below the grid.
		boolean barVisible=detailsGrid.getMeasuredHeight()+barHeight<=available;
		int summaryTop=detailsGrid.getMeasuredHeight()
		+(barVisible?barHeight:0)
		+((LinearLayout.LayoutParams)summaryText.getLayoutParams()).topMargin;
		// Measuring at the text column's width gives the summary's wrapped height before it is
		// shown.
		summaryText.measure(
		MeasureSpec.makeMeasureSpec(Math.max(0,availableWidth(width)),
		MeasureSpec.EXACTLY),
		MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		// Example at density 2: with 300 px available, a 200 px grid plus the 52 px bar block fits
		// at 252; the 12 px margin and a 30 px summary end at 294, so the summary shows too.
		textFits=summaryTop+summaryText.getMeasuredHeight()<=available;
		int barVisibility=barVisible?VISIBLE:GONE;
		if(barView.getVisibility()!=barVisibility)barView.setVisibility(barVisibility);
		// An empty summary stays hidden even when there is room for it.
		summaryText.setVisibility(textFits&&summaryText.length()>0?VISIBLE:GONE);
	}
}
