/*
 * Shows a bouncing loading shape above an indicator image, with an optional caption. The view
 * inflates load_view itself in onFinishInflate, so the animation exists only for instances
 * inflated from XML. freeFall and upThrow start each other from their end callbacks, and the shape
 * changes at each landing. mAnimatorSet tracks the one live set. startLoading schedules the first
 * fall and stopLoading cancels the loop; setVisibility drives both.
 */
package com.teldevio.home.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.utils.ShapeLoadingView;

/**
 * @description Loading界面
 */
public class LoadingView extends FrameLayout
{
    /**
     * 动画时长 ms
     */
    private static final int ANIMATION_DURATION = 500;


    private TextView mLoadTextView;
    private ImageView mIndicationIm;
    private ShapeLoadingView mShapeLoadingView;

    /**
     * The set currently driving the loop; end callbacks continue only if their set is still this
     * one, so clearing it stops the cycle.
     */
    private AnimatorSet mAnimatorSet = null;

    /**
     * 移动的距离
     */
    private static float mDistance = 200f;

    /**
     * Caption and text appearance come from XML attributes; -1 in mTextAppearance means no
     * appearance was given.
     */
    private String mLoadText;
    private int mTextAppearance;

    public LoadingView(Context context)
    {
        // Skips init, so no attributes are read for views built this way.
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.LoadingView);
        // Indices 0 and 1 are the first two attributes of the LoadingView styleable, read as the
        // caption string and a resource id.
        mLoadText = array.getString(0);
        mTextAppearance = array.getResourceId(1, -1);
        array.recycle();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    /**
     * dp转为px
     */
    public int dip2px(float dpValue)
    {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 54dp at density 2.625 is 141.75, and
        // adding 0.5 gives 142.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Inflated against a throwaway LinearLayout without attaching it, then added below with
        // centered wrap-content params.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.load_view, new LinearLayout(getContext()), false);
        // mDistance is static, so this sets the drop distance for every LoadingView, not just this
        // one.
        mDistance = dip2px(54f);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        //初始化控件
        mShapeLoadingView = root.findViewById(R.id.shapeLoadingView);
        mIndicationIm = root.findViewById(R.id.indication);
        mLoadTextView = root.findViewById(R.id.promptTV);
        if (mTextAppearance != -1)
        {
            mLoadTextView.setTextAppearance(getContext(), mTextAppearance);
        }
        setLoadingText(mLoadText);
        addView(root,layoutParams);

        // The first fall starts 900 ms after inflation.
        startLoading(900);
    }


    private void startLoading(long delayed)
    {
        // A running loop is left alone, so repeated calls do not start a second chain.
        if (mAnimatorSet != null && mAnimatorSet.isRunning())
        {
            return;
        }
        // Any pending start is removed first so at most one runnable is queued.
        removeCallbacks(mFreeFallRunnable);
        if(delayed>0) {
            postDelayed(mFreeFallRunnable, delayed);
        }else{
            post(mFreeFallRunnable);
        }
    }

    private void stopLoading()
    {
        if (mAnimatorSet != null)
        {
            // Clearing mAnimatorSet before cancel matters: cancelling fires onAnimationEnd, and
            // the identity check there then sees a different set and does not restart the loop.
            AnimatorSet set = mAnimatorSet;
            mAnimatorSet = null;
            if (set.isRunning())
            {
                set.cancel();
            }
        }
        removeCallbacks(mFreeFallRunnable);
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(visibility == View.VISIBLE){
            // Becoming visible restarts the loop after 200 ms; any other visibility cancels it and
            // drops a pending start.
            startLoading(200);
        }else{
            stopLoading();
        }
    }


    /**
     * 设置文字
     */
    public void setLoadingText(CharSequence text)
    {
        // Null or empty text hides the caption; mLoadTextView is assigned in onFinishInflate, so
        // the view must already be inflated before this is called.
        if (TextUtils.isEmpty(text))
        {
            mLoadTextView.setVisibility(View.GONE);
        }
        else
        {
            mLoadTextView.setVisibility(View.VISIBLE);
        }
        mLoadTextView.setText(text);
    }

    /**
     * 模拟上抛
     */
    public void upThrow()
    {
        // Rises from mDistance back to 0 while the indicator widens from 0.2 to full width, and
        // the shape turns by an amount picked from its current shape.
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mShapeLoadingView, "translationY", mDistance, 0f);
        ObjectAnimator indicationAnimator = ObjectAnimator.ofFloat(mIndicationIm, "scaleX", 0.2f, 1.0f);

        ObjectAnimator animator;
        switch (mShapeLoadingView.getShape())
        {
            case SHAPE_RECT:
                animator = ObjectAnimator.ofFloat(mShapeLoadingView, "rotation", 0f, -120f);
                break;
            case SHAPE_CIRCLE:
                animator = ObjectAnimator.ofFloat(mShapeLoadingView, "rotation", 0f, 180f);
                break;
            case SHAPE_TRIANGLE:
                animator = ObjectAnimator.ofFloat(mShapeLoadingView, "rotation", 0f, 180f);
                break;
            default:
            {
                animator = null;
            }
            break;
        }
        translationAnimator.setDuration(ANIMATION_DURATION);
        animator.setDuration(ANIMATION_DURATION);

        // factor is read each time an animation is built, so changing the public field affects the
        // next rise or fall.
        translationAnimator.setInterpolator(new DecelerateInterpolator(factor));
        animator.setInterpolator(new DecelerateInterpolator(factor));

        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_DURATION);
        set.playTogether(translationAnimator, animator, indicationAnimator);
        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Only the current set continues into freeFall; a cancelled or replaced set ends
                // here.
                if (animation == mAnimatorSet)
                {
                    freeFall();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        mAnimatorSet = set;
        set.start();
    }

    /**
     * 自由落体
     */
    public void freeFall()
    {
        // Falls from 0 to mDistance with acceleration while the indicator narrows; there is no
        // rotation on the way down.
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mShapeLoadingView, "translationY", 0f, mDistance);
        ObjectAnimator indicationAnimator = ObjectAnimator.ofFloat(mIndicationIm, "scaleX", 1f, 0.2f);

        translationAnimator.setDuration(ANIMATION_DURATION);
        translationAnimator.setInterpolator(new AccelerateInterpolator(factor));

        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_DURATION);
        set.playTogether(translationAnimator, indicationAnimator);
        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (animation == mAnimatorSet)
                {
                    // The shape changes at the bottom, so each rise shows the next shape.
                    mShapeLoadingView.changeShape();
                    upThrow();
                }
            }
            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        mAnimatorSet = set;
        set.start();
    }

    /**
     * Wraps freeFall so startLoading can post or delay it and stopLoading can remove it.
     */
    private Runnable mFreeFallRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            LoadingView.this.freeFall();
        }
    };

    /**
     * 动画参数因数
     */
    public float factor = 1.2f;
}
