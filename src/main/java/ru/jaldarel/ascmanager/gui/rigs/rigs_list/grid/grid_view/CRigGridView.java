/*
 * Sizes a RecyclerView grid so that the cells fill the visible area as evenly as the item count
 * allows. On attach it installs a one-column GridLayoutManager and a new RigGridAdapter, then
 * hands the adapter to the listener. Each size change that the guard allows runs applyGridSize.
 * That method asks computeGridLayout for the columns, row height and margin. Only when the columns
 * or row height differ from the last applied values does it update the span count, the single
 * inset decoration and the adapter's fixed item height. wouldChangeLayout runs the same
 * computation for a given item count without applying it.
 */
package ru.jaldarel.ascmanager.gui.rigs.rigs_list.grid.grid_view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.View;

import rig.grid.ItemInsetDecoration;
import rig.grid.RigGridAdapter;
import app.ui.DisplayUtils;

public class CRigGridView
      extends    RecyclerView
{
   /**
    * Размеры последнего введенного состояния
    */
   private int lastWidth  = 0,
               lastHeight = 0;

   /**
    * Размеры ячейки сетки. Для обнаружения изменений
    */
   private int
         itemHeight = 0,  // Высота ячейки
         columnCount = 0; // Количество столбцов

   /**
    * Предохранитель
    */
   private CRigGridView.SizeChangeGuard
         sizeChangeGuard;

// ============================================================================
//    Внутренние процедуры
// ============================================================================
   private int[] computeGridLayout(int width, int height, int itemListSize)
   {
      // Returns {columns, row height minus both margins, margin}, or null when the view is
      // unmeasured or empty; on null applyGridSize returns false while wouldChangeLayout returns
      // true.
      if (   width == 0
          || height == 0
          || itemListSize == 0 )
         return null;

      // Вычисляем размеры ячейки сетки
      int cellHeight = (int)DisplayUtils.dpToPx(getResources(), 105);
      int cellWidth  = (int)DisplayUtils.dpToPx(getResources(), 120);

      // Количество ячеек, помещающихся по ширине и высоте
      int xCells = Math.max(1, width  / cellWidth);
      // The default grid holds as many minimum-size cells as fit, never fewer than one each way.
      int yCells = Math.max(1, height / cellHeight);

      // Задаем высоту ячейки
      int rowHeight = height / yCells;
      // Example: with cells of 360×315 px in a 1080×1920 view there are 3 columns and 6 rows,
      // rowHeight is 320 and maxCellsCount is 15.
      int maxCellsCount = (yCells - 1) * xCells;

      // The search runs only when the items leave at least one row of the default grid empty;
      // otherwise the default grid stands.
      if (itemListSize <=  maxCellsCount)
      {
         int cellsCount = itemListSize;
         int candidateXCells    = xCells,
             candidateRowHeight = rowHeight;

         // Tries cellsCount = items, items+1, … and takes the most square factor pair of each.
         while (true)
         {
            // Делим количество ячеек на подходящие по ширине и высоте множители
            int
               heightCells    = Integer.MAX_VALUE,
               widthCells     = 0;

            for (int i = cellsCount; i > 0; i--)
            {
               if (cellsCount % i == 0)
               {
                  int divider = cellsCount / i;
                  // Starting from 0 and MAX_VALUE, the first divisor i = cellsCount always wins,
                  // so a pair is always found; later divisors replace it only when strictly closer
                  // to square. For 12 that is 12×1, then 6×2, then 4×3, while 3×4 ties and is
                  // skipped.
                  if (Math.abs(divider - i) < Math.abs(heightCells - widthCells))
                  {
                     widthCells     = i;
                     heightCells    = divider;
                  }
               }
            }

            // Задаем количество ячеек для отображения по ширине и высоте в зависимости от формы прямоугольника
            if (heightCells != Integer.MAX_VALUE)
            {
               // Portrait views take the smaller factor as columns and landscape views take the
               // larger; the default yCells is overwritten.
               if (width < height)
               {
                  candidateXCells = Math.min(heightCells, widthCells);
                  yCells          = Math.max(heightCells, widthCells);
               }
               else
               {
                  candidateXCells = Math.max(heightCells, widthCells);
                  yCells          = Math.min(heightCells, widthCells);
               }

               // Вычисляем оптимальную высоту ячеек
               candidateRowHeight = (int)Math.ceil((float)height / (float)yCells);

            }

            // The loop gives up and keeps the default grid once rows would be shorter than the
            // minimum and the count has passed maxCellsCount.
            cellsCount++;

            // Подходящей сетки не нашлось: оставляем исходную
            if (   candidateRowHeight < cellHeight
                && cellsCount > maxCellsCount)
               break;

            // Сетка подходит: ячейки не меньше минимальных и не вытянуты в одну линию
            if (   (   itemListSize <= 4
                    || Math.abs(candidateXCells - yCells) != (itemListSize - 1))
                && candidateRowHeight >= cellHeight
                && width / candidateXCells >= cellWidth)
            {
               // A grid is accepted only when rows and columns meet the minimum and, for more than
               // four items, it is not a single strip. For example, 7 items give 1×7, and |1−7| =
               // 6 = 7−1, so the loop moves on to 8 (2×4). In the example above, 6 items give 2
               // columns of ceil(1920/3) = 640 px.
               xCells    = candidateXCells;
               rowHeight = candidateRowHeight;
               break;
            }
         }
      }

      // Вычисляем отступ ячейки (1 dp с каждой стороны)
      int margin = (int)DisplayUtils.dpToPx(getResources(), 1);

      // Both margins come off the row height, so with a 3 px margin a 640 px row becomes 634.
      return new int[]{xCells, rowHeight - (margin * 2), margin};
   }

// ============================================================================
//    Публичное API
// ============================================================================
   public final Object getItemForView(View view)
   {
      // A view without an adapter position yields a negative value.
      int itemPosition = getChildAdapterPosition(view);
      if (itemPosition < 0)
         return null;

      // The adapter must be the RigGridAdapter installed in onAttachedToWindow.
      RigGridAdapter adapter = (RigGridAdapter)getAdapter();
      if (adapter == null)
         return null;

      if (itemPosition >= adapter.getItemCount())
         return null;

      return adapter.getItem(itemPosition);
   }

   public final boolean updateLayout()
   {
      return applyGridSize(getWidth(), getHeight());
   }

   public final boolean applyGridSize(int width, int height)
   {
      if (   width  == 0
          || height == 0)
         return false;

      // The size is stored before any early exit, so onSizeChanged will not retry a size that
      // changed nothing.
      lastWidth  = width;
      lastHeight = height;

      // With no adapter the count is 0, and the null from computeGridLayout makes this return
      // false.
      int itemsCount = getAdapter() != null ? getAdapter().getItemCount() : 0;

      // Рассчитываем размеры сетки
      int[] result = computeGridLayout(width, height, itemsCount);
      if (result == null)
         return false;
      
      // Разворачиваем результат
      int xCells      = result[0],
          rowHeight   = result[1],
          cellsMargin = result[2];

      // Сравниваем со старыми значениями
      if (   columnCount != xCells
          || itemHeight  != rowHeight )
      {
         // Обновляем
         columnCount = xCells;
         // itemHeight holds the row height less its margins, which is the value wouldChangeLayout
         // compares against. Both fields are stored before the layout manager and adapter checks
         // below.
         itemHeight  = rowHeight;
      }
      else
         return false;

      // Обновляем количество столбцов
      GridLayoutManager lm = (GridLayoutManager)getLayoutManager();
      if (lm == null)
         return false;
      lm.setSpanCount(xCells);

      // Изменяем отступы
      ItemInsetDecoration decoration = new ItemInsetDecoration(cellsMargin);
      // Only the decoration at index 0 is replaced, so the margin decoration is expected to be the
      // only one.
      if (getItemDecorationCount() != 0)
         removeItemDecorationAt(0);
      addItemDecoration(decoration);

      // Обновляем View Holders, чтобы получить актуальные размеры
      RigGridAdapter adapter = (RigGridAdapter)getAdapter();
      if (adapter == null)
         return false;
      adapter.setFixedHeight(rowHeight);
      // Every holder is rebound so that it picks up the new fixed height; change animations were
      // turned off on attach.
      adapter.notifyDataSetChanged();

      return true;
   }

   public final boolean wouldChangeLayout(int itemsCount)
   {
      int[] result = computeGridLayout(getWidth(), getHeight(), itemsCount);
      if (result == null)
         return true;

      // Uses the same comparison as applyGridSize, without storing or applying anything.
      return     columnCount != result[0]
              || itemHeight  != result[1];
   }

// ============================================================================
//    Конструкторы
// ============================================================================
   public CRigGridView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

// ============================================================================
//    Управление событиями
// ============================================================================
   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();

      // Each attach installs a fresh one-column manager and adapter; the real span count comes
      // later from applyGridSize.
      setLayoutManager(new GridLayoutManager(getContext(), 1));

      RigGridAdapter adapter = new RigGridAdapter(getContext());
      setAdapter(adapter);

      // Выключаем анимацию изменений в recycler view
      RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
      if (itemAnimator instanceof SimpleItemAnimator)
         ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);

      // The listener receives the adapter only after it has been set on the view.
      if (adapterSetListener != null)
         adapterSetListener.onAdapterSet(adapter);
   }

   @Override
   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
   {
      super.onSizeChanged(width, height, oldWidth, oldHeight);

      // Resizes are applied when no guard is set or when the guard allows them, and only if the
      // size differs from the last one applied.
      if (   sizeChangeGuard == null
          || sizeChangeGuard.isResizeAllowed())
      {
         if (   width  != lastWidth
             || height != lastHeight)
            applyGridSize(width, height);
      }
   }

// ============================================================================
//    Отслеживание событий создания адаптера
// ============================================================================
   private CRigGridView.AdapterSetListener adapterSetListener;
   public final void setOnAdapterSetListener(CRigGridView.AdapterSetListener listener)
   {
      adapterSetListener = listener;
   }

   public interface AdapterSetListener
   {
      void onAdapterSet(RigGridAdapter adapter);
   }

// ============================================================================
//    Отслеживание изменения размеров View в зависимости от условий
// ============================================================================
   public final void setOnSizeChangedListener(CRigGridView.SizeChangeGuard guard)
   {
      // Replaces any earlier guard; null lets every resize through.
      sizeChangeGuard = guard;
   }

   public interface SizeChangeGuard
   {
      boolean isResizeAllowed();
   }
}
