/*
 * Touch moves become an offset. show stores that offset and requests layout, and onLayout then
 * places the content, header and footer from it. A gesture takes over only after passing the touch
 * slop toward an edge the content cannot scroll past. state blocks new pulls while a refresh or
 * load runs, until finishRefreshing or finishLoadmore resets it.
 */
package com.milatec.dink5.mylibrary.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView

/**
 * Wraps one content view: pulling down past the header height when the content is at its top
 * starts a refresh, pulling up past the footer height at its bottom starts a load-more.
 */
class MySmoothRefreshLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    private val header = TextView(context)
    private val footer = TextView(context)
    /**
     * 60dp in pixels, for example 180 at density 3; used both as the header and footer height and
     * as the distance a pull must pass.
     */
    private val size = (60 * resources.displayMetrics.density).toInt()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var enableRefresh = true
    private var enableLoadmore = true
    private var pinContentView = false
    private var loadMoreReturn = false
    private var listen: MyRefreshAndLoadListen? = null
    private var offset = 0
    private var downY = 0f
    private var direction = 0 // 1 pulling down, -1 pulling up
    private var state = 0 // 1 refreshing, 2 loading more

    init {
        header.gravity = Gravity.CENTER
        footer.gravity = Gravity.CENTER
        show(0)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Added after inflation so the XML child stays at index 0, which onLayout and drag treat
        // as the content.
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, size))
        addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, size))
    }

    fun setEnableRefresh(enable: Boolean) {
        enableRefresh = enable
    }

    fun setEnableLoadmore(enable: Boolean) {
        enableLoadmore = enable
    }

    /** The content stays in place while the header is pulled over it. */
    fun setIsPinContentView(pin: Boolean) {
        pinContentView = pin
    }

    /** The footer springs back as soon as load-more has started. */
    fun loadMoreReturn() {
        loadMoreReturn = true
    }

    fun setMyRefreshAndLoadListen(listen: MyRefreshAndLoadListen) {
        this.listen = listen
    }

    fun finishRefreshing() {
        // Acts only during a refresh, so a call made while loading more changes nothing.
        if (state == 1) finish()
    }

    fun finishLoadmore() {
        if (state == 2) finish()
    }

    private fun finish() {
        state = 0
        show(0)
    }

    private fun show(offset: Int) {
        this.offset = offset
        // The header label switches to the release text once the pull reaches size.
        header.text = if (state == 1) "正在刷新..." else if (offset >= size) "释放刷新" else "下拉刷新"
        footer.text = if (state == 2) "正在加载..." else "上拉加载更多"
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
                getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        // Pinning applies only to pulls down; a pull up still moves the content.
        val top = if (pinContentView && offset > 0) 0 else offset
        getChildAt(0).layout(0, top, width, top + height)
        // At offset 0 the header lies just above the top edge and the footer just below the
        // bottom, so both are out of view.
        header.layout(0, offset - size, width, offset)
        footer.layout(0, height + offset, width, height + offset + size)
    }

    private fun drag(y: Float) {
        val dy = y - downY
        val content = getChildAt(0)
        // The direction is fixed once per gesture and only while idle, so drags during a refresh
        // or load are ignored.
        if (direction == 0 && state == 0 && Math.abs(dy) >= touchSlop) {
            if (dy > 0 && enableRefresh && !content.canScrollVertically(-1)) direction = 1
            if (dy < 0 && enableLoadmore && !content.canScrollVertically(1)) direction = -1
        }
        // Uses half the finger travel, clamped to the chosen side. A 400px drag down gives 200,
        // and moving back past the starting point gives 0 rather than a pull the other way.
        if (direction != 0) show(if (direction > 0) Math.max(0, (dy / 2).toInt()) else Math.min(0, (dy / 2).toInt()))
    }

    private fun release() {
        if (direction > 0 && offset >= size) {
            state = 1
            show(size)
            listen?.refreshStart()
        } else if (direction < 0 && -offset >= size) {
            state = 2
            show(-size)
            listen?.loadMoreStart()
            // With loadMoreReturn set, state is cleared and the footer hidden right after the
            // callback.
            if (loadMoreReturn) finishLoadmore()
        } else if (direction != 0) {
            show(0)
        }
        direction = 0
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                direction = 0
            }
            MotionEvent.ACTION_MOVE -> drag(ev.y)
        }
        // Once a direction is chosen, the rest of the gesture is taken away from the content.
        return direction != 0
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) release()
        else onInterceptTouchEvent(ev)
        // Always returns true, so the layout keeps receiving moves and the final up.
        return true
    }
}
