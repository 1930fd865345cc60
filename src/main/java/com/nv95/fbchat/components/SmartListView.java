package com.nv95.fbchat.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView that asks its listener to load more when scrolled to the first item and tracks load
 * state with a header progress bar.
 */
public class SmartListView extends ListView implements AbsListView.OnScrollListener {

	private ProgressBar progressBar;
	private boolean canLoadNext = true;
	private boolean loading = false;
	private OnScrolledListener scrolledListener;

	public SmartListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public SmartListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public SmartListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(this);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SmartListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setOnScrollListener(this);
	}

	/**
	 * Установить ProgressBar, отображаемый при загрузке истории
	 * @param layout ресурс вью, отображаемого при загрузке истории
	 */
	public void setProgressHeader(int layout) {
		setProgressHeader(LayoutInflater.from(getContext()).inflate(layout, null));
	}
	
	/**
	 * The header view must contain a ProgressBar with id android.R.id.progress; reset,
	 * startLoading, doneLoading and failLoading assume this was called first.
	 */
	public void setProgressHeader(View v) {
		progressBar = (ProgressBar) v.findViewById(android.R.id.progress);
		addHeaderView(v);
	}

	@Deprecated
	public void setLoading(boolean value) {
		progressBar.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	public boolean isFooterVisible(){
		// Also true for an empty list, where the last visible position and getCount() - 1 are both
		// -1.
		return getLastVisiblePosition() >= getCount() - 1;
	}

    /**
     * Скролл к заданной позиции
     * @param position позиция для скролла
     */
	public void smartScroll(int position) {
		setSelectionFromTop(position, 0);
	}

	public void scrollToBottom(){
		smartScroll(getCount() - 1);
	}

	/**
	 * Отображается ли в данный момент прогрессбар в хедере
	 * @return TRUE - если отображается
	 */
	@Deprecated
	public boolean isLoading() {
		return progressBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Получение view по его позиции в списке (т.к. ListView удаляет уже недоступные в данный момент вью)
	 * @param pos позиция искомого элемента
	 * @return ссылка на view
	 */
	public View getViewByPosition(int pos) {
		// Positions outside the visible children have no attached view, so a detached view is
		// built from the adapter instead; it is not the one on screen.
		final int firstListItemPosition = getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			return getAdapter().getView(pos, null, this);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return getChildAt(childIndex);
		}
	}

	public void setOnScrolledListener(OnScrolledListener l) {
		this.scrolledListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires on every scroll callback while the top is visible; canLoad blocks repeats until
		// doneLoading, and loading starts only if the listener returns true.
		if (firstVisibleItem == 0 && scrolledListener != null && canLoad() && scrolledListener.onScrolledToTop()) {
			startLoading();
		}
	}

	/**
	 * Сбросить все флаги и скрыть прогрессбар
	 */
	public void reset() {
		canLoadNext = true;
		loading = false;
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Начать загрузку, отобразить прогрессбар
	 */
	public void startLoading() {
		// After failLoading this does nothing until reset is called.
		if (canLoadNext) {
			loading = true;
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Успешно завершить загрузку, разрешить загрузку следующего
	 */
	public void doneLoading() {
		loading = false;
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Загрузка завершена с ошибкой, больше историю не загружать
	 */
	public void failLoading() {
		loading = false;
		canLoadNext = false;
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Метод определяет можно ли начать загрузку
	 * @return TRUE, если начинать загрузку можно
	 */
	public boolean canLoad() {
		return canLoadNext && !loading;
	}

	public interface OnScrolledListener {
		/**
		 * Событие достижения первого видимого элемента в списке, наступившее при прокрутке
		 */
		public boolean onScrolledToTop();
	}

}
