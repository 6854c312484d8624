/*
 * Builds a random brick layout in a 13-row by 11-column grid, stored row by row in cells, with
 * per-cell values in hitPoints. generate picks one of seven shape patterns and fills cells with 0
 * or 1 by noisy distance scoring around one or more centres, and may mark each row's rightmost
 * filled cell. It then places value-9 blocks of weighted kinds, turns some filled cells into typed
 * clusters, adds three-cell groups, and may finally add one more 9. All randomness comes from one
 * static Random reseeded from the clock on each call, and the pattern parameters live in static
 * fields shared by every instance.
 */
package BlockBreaker;

import java.util.Random;

public class Level
{
   static boolean generated = false;
   // 13 rows of 11 columns, stored row by row
   public int[] cells;
   // pairs of {block kind, weight in percent}
   private int[][] spawnWeights = new int[][]
   {
      {0, 2}, {1, 4}, {2, 4}, {3, 8}, {4, 4}, {5, 25}, {6, 5}, {7, 10},
      {8, 5}, {9, 1}, {10, 5}, {11, 2}, {12, 3}, {13, 13}, {20, 10}
   };

   /**
    * Types that scatterTypes assigns to clusters; the repeats make 2 and 23 each three times as
    * likely as 16 or 25.
    */
   public int[] blockTypes = new int[] {2, 2, 2, 23, 23, 23, 16, 25};
   /**
    * Value stored alongside cell values: kind plus 1 for 9s from placeBlocks, 8 or 13 for the
    * final bonus cell, and 0 for edge cells.
    */
   public int[] hitPoints;
   static Random random = new Random();
   /**
    * limit, weightA, weightB and threshold are set per pattern in generate and read by scoreAt.
    */
   static int limit;
   static int pattern;
   static int weightA;
   static int weightB;
   static int threshold;
   /**
    * Three centres, as column and row, used only by pattern 6.
    */
   static int firstX;
   static int firstY;
   static int secondX;
   static int secondY;
   static int thirdX;
   static int thirdY;
   /**
    * Set when a bonus group or the final bonus cell is placed; generate clears it first.
    */
   static boolean bonusPlaced = false;

   /**
    * True when cells col to col+2 of the row are all nonzero and below 9 and the cells beneath
    * them hold at most 9. Callers keep col at most 8 so all three cells stay in the row.
    */
   private boolean isHorizontalTripleFree(int row, int col)
   {
      return this.cells[row * 11 + col] != 0
              && this.cells[row * 11 + col + 1] != 0
              && this.cells[row * 11 + col + 2] != 0
              && this.cells[row * 11 + col] < 9
              && this.cells[row * 11 + col + 1] < 9
              && this.cells[row * 11 + col + 2] < 9 &&
              (row + 1 >= 13 ||
              this.cells[(row + 1) * 11 + col] <= 9)
              && this.cells[(row + 1) * 11 + col + 1] <= 9
              && this.cells[(row + 1) * 11 + col + 2] <= 9;
   }

   /**
    * The same test for the cell and the two above it in one column. It also requires the cells to
    * their right to hold at most 9, unless col is the last column. Callers keep row at least 2.
    */
   private boolean isVerticalTripleFree(int row, int col)
   {
      return this.cells[row * 11 + col] != 0
              && this.cells[(row - 1) * 11 + col] != 0
              && this.cells[(row - 2) * 11 + col] != 0
              && this.cells[row * 11 + col] < 9
              && this.cells[(row - 1) * 11 + col] < 9
              && this.cells[(row - 2) * 11 + col] < 9
              && (col + 1 >= 11
              || this.cells[row * 11 + col + 1] <= 9
              && this.cells[(row - 1) * 11 + col + 1] <= 9
              && this.cells[(row - 2) * 11 + col + 1] <= 9);
   }

   /**
    * Returns 0 or 1 by pattern. Pattern 0 is a blob at row 5, column 6; 1 is blobs at rows 0 and
    * 11 in column 6; 2 is the same in column 9; 3 is one at row 2, column 9. Pattern 4 is two on
    * row 5 at columns 10 and 0, 5 is the complement of pattern 0 with fresh noise, and 6 is three
    * blobs at random centres. Patterns 1 and 2 always leave row 5 empty.
    */
   private int patternCell(int row, int col)
   {
      switch(pattern)
      {
      case 0:
         return this.scoreAt(row, col, 5, 6);
      case 1:
         if(row == 5)
         {
            return 0;
         }
         else
         {
            return this.scoreAt(row, col, 0, 6)
                    | this.scoreAt(row, col, 11, 6);
         }
      case 2:
         if(row == 5)
         {
            return 0;
         }
         else
         {
            return this.scoreAt(row, col, 0, 9)
                    | this.scoreAt(row, col, 11, 9);
         }
      case 3:
         return this.scoreAt(row, col, 2, 9);
      case 4:
         return this.scoreAt(row, col, 5, 10)
                 | this.scoreAt(row, col, 5, 0);
      case 5:
         return 1 - this.scoreAt(row, col, 5, 6);
      case 6:
         return this.scoreAt(row, col, firstY, firstX)
                 | this.scoreAt(row, col, secondY, secondX)
                 | this.scoreAt(row, col, thirdY, thirdX);
      default:
         return 0;
      }
   }

   /**
    * About one in four cells still holding 1 becomes a cluster of one blockTypes value. The
    * cluster spreads either to the cell above and the two diagonal cells below, or to the four
    * direct neighbours also holding 1. The random draw comes first, so it happens on every cell.
    */
   private void scatterTypes()
   {
      for(int row = 0; row < 13; ++row)
      {
         for(int col = 0; col < 11; ++col)
         {
            if(randomRange(0, 3) == 0 && this.cells[row * 11 + col] == 1)
            {
               int type = this.blockTypes[randomRange(0,
                       this.blockTypes.length - 1)];
               if(type == 6 && randomRange(0, 2) == 0)
               {
                  type = randomRange(0, this.blockTypes.length - 1);
               }

               if(randomRange(0, 1) == 0)
               {
                  this.fillConnectedSide(row, col, type);
               }
               else
               {
                  this.fillConnected(row, col, type);
               }
            }
         }
      }
   }

   /**
    * Cells within 5 rows and 6 columns of the target map their offsets to c2 and c3, which peak
    * near the target and shrink toward the window edges. The cell fills when weightA·c2² +
    * weightB·c3² exceeds threshold times limit plus 0–49 noise. For pattern 0, three rows below
    * the target in its column, c2 is 4 and c3 is 12, giving 160.
    */
   private int scoreAt(int row, int col, int targetRow, int targetCol)
   {
      if(Math.abs(row - targetRow) > 5)
      {
         return 0;
      }
      else if(Math.abs(col - targetCol) > 6)
      {
         return 0;
      }
      else
      {
         int c1 = limit + randomRange(0, 49);
         int c2 = 2 + 2 * (row - targetRow + 5);
         int c3 = 2 + 2 * (col - targetCol + 6);
         if(c2 > 11)
         {
            c2 = 22 - c2;
         }

         if(c3 > 13)
         {
            c3 = 26 - c3;
         }

         if(weightA * c2 * c2 + weightB * c3 * c3 > threshold * c1)
         {
            return 1;
         }
         else
         {
            return 0;
         }
      }
   }

   /**
    * Both arrays have 169 entries while the grid uses 143; placeBlocks draws start indices up to
    * 168.
    */
   public Level()
   {
      this.cells = new int[169];
      this.hitPoints = new int[169];
   }

   /**
    * Rolls 1–101 and walks the cumulative weights, which total 101, so every roll finds a kind.
    * For example, a roll of 30 passes the running total of 22 and lands in kind 5's band, 23–47.
    */
   private int pickWeightedType()
   {
      int roll = randomRange(1, 101);
      int cumulative = 0;

      for(int i = 0; i < this.spawnWeights.length; ++i)
      {
         if(roll > cumulative
                 && roll <= cumulative + this.spawnWeights[i][1])
         {
            return this.spawnWeights[i][0];
         }

         cumulative += this.spawnWeights[i][1];
      }

      return -1;
   }

   /**
    * Returns a value from min to max inclusive, so (2, 6) yields 2 through 6.
    */
   private static final int randomRange(int min, int max)
   {
      return min + Math.abs(random.nextInt()) % (max - min + 1);
   }

   public final void generate()
   {
      random.setSeed(System.currentTimeMillis());
      bonusPlaced = false;
      // Each pattern sets the score weights and a range for limit; a higher limit makes scoreAt
      // fill fewer cells, and pattern 5 inverts this.
      pattern = randomRange(0, 6);
      switch(pattern)
      {
      case 0:
         weightA = 1;
         weightB = 1;
         threshold = 1;
         limit = randomRange(80, 134);
         break;
      case 1:
         weightA = 3;
         weightB = 2;
         threshold = 2;
         limit = randomRange(85, 134);
         break;
      case 2:
         weightA = 3;
         weightB = 2;
         threshold = 2;
         limit = randomRange(65, 134);
         break;
      case 3:
         weightA = 3;
         weightB = 2;
         threshold = 2;
         limit = randomRange(55, 109);
         break;
      case 4:
         weightA = 1;
         weightB = 1;
         threshold = 1;
         limit = randomRange(65, 114);
         break;
      case 5:
         weightA = 1;
         weightB = 1;
         threshold = 1;
         limit = randomRange(95, 149);
         break;
      case 6:
         weightA = 1;
         weightB = 1;
         threshold = 1;
         limit = randomRange(100, 119);

         // pick three centres until they are neither too close nor too far apart
         boolean retry = true;
         while(retry)
         {
            firstX = randomRange(0, 10);
            firstY = randomRange(0, 12);
            secondX = randomRange(0, 10);
            secondY = randomRange(0, 12);
            thirdX = randomRange(0, 10);
            thirdY = randomRange(0, 12);
            // With gridSize 12, every pair of squared distances must lie strictly between 57 and
            // 86, which is roughly 7.6 to 9.3 cells apart; the draw repeats until all three pass.
            int gridSize = 12;
            int maxDist = 3 * gridSize * gridSize / 5;
            int minDist = 2 * gridSize * gridSize / 5;
            int d12 = (secondX - firstX) * (secondX - firstX)
                    + (secondY - firstY) * (secondY - firstY);
            int d13 = (thirdX - firstX) * (thirdX - firstX)
                    + (thirdY - firstY) * (thirdY - firstY);
            int d23 = (thirdX - secondX) * (thirdX - secondX)
                    + (thirdY - secondY) * (thirdY - secondY);
            if(d12 > minDist && d13 > minDist && d23 > minDist
                    && d12 < maxDist && d13 < maxDist && d23 < maxDist)
            {
               retry = false;
            }
         }
      }

      int row;
      int col;
      for(row = 0; row < 13; ++row)
      {
         for(col = 0; col < 11; ++col)
         {
            this.cells[row * 11 + col] = this.patternCell(row, col);
         }
      }

      // Patterns 2, 3 and 5 mark edge cells half the time, since 5 of the 10 values exceed 4.
      if((pattern == 2 || pattern == 3 || pattern == 5) && randomRange(0, 9) > 4)
      {
         this.markEdgeCells();
      }

      // placeBlocks picks cells that are neither 0 nor 9, scatterTypes spreads only into cells
      // still holding 1, and placeGroups needs filled cells below 9.
      this.placeBlocks();
      this.scatterTypes();
      this.placeGroups();

      // row and pattern are reused as a cell index and a counter, so after generate the static
      // pattern reads 0. The loop body sets bonusPlaced, so it runs at most once. When no bonus
      // group was placed and cell 28 is not 1, one random cell in 0–142 becomes a 9 with 8 or 13
      // hit points.
      row = 28;
      pattern = 0;
      while(!bonusPlaced && this.cells[row] != 1 && pattern < 254)
      {
         row = randomRange(0, 142);
         ++pattern;
         this.cells[row] = 9;
         this.hitPoints[row] = 1 + (randomRange(0, 1) == 0 ? 7 : 12);
         bonusPlaced = true;
      }
   }

   /**
    * Tries up to 100 random anchors in rows 2–12 and columns 2–10, skipping cells holding 3, and
    * stops once either plain or bonus groups reach a limit of 2 to 6. Each anchor tries three
    * cells rightward or three upward, half the time each, and writes plain type 3 or 18 or a
    * position-dependent bonus type.
    */
   private void placeGroups()
   {
      int placed = 0;
      int maxGroups = randomRange(2, 6);
      int bonusGroups = 0;

      for(int attempts = 0;
              placed < maxGroups && bonusGroups < maxGroups
              && attempts < 100; ++attempts)
      {
         int row = randomRange(2, 12);
         int col = randomRange(2, 10);
         if(this.cells[row * 11 + col] != 3)
         {
            if(randomRange(0, 1) == 0)
            {
               if(col <= 8 && this.isHorizontalTripleFree(row, col))
               {
                  // Bonus rows use 12 for rows after 6 and 13 otherwise; bonus columns use 14 for
                  // columns after 5 and 15 otherwise.
                  int bonusType = row > 6 ? 12 : 13;
                  if(randomRange(0, 1) == 0)
                  {
                     int plainType = randomRange(0, 1) == 0 ? 3 : 18;
                     this.fillHorizontal(row, col, plainType);
                     ++placed;
                  }
                  else
                  {
                     this.fillHorizontal(row, col, bonusType);
                     bonusPlaced = true;
                     ++bonusGroups;
                  }
               }
            }
            else if(this.isVerticalTripleFree(row, col))
            {
               int bonusType = col > 5 ? 14 : 15;
               if(randomRange(0, 1) == 0)
               {
                  int plainType = randomRange(0, 1) == 0 ? 3 : 18;
                  this.fillVertical(row, col, plainType);
                  ++placed;
               }
               else
               {
                  this.fillVertical(row, col, bonusType);
                  bonusPlaced = true;
                  ++bonusGroups;
               }
            }
         }
      }
   }

   /**
    * True for a filled cell with no 9 within two steps left, right, up or down, which keeps
    * placeBlocks' blocks at least three cells apart along rows and columns.
    */
   private boolean isFree(int row, int col)
   {
      if(this.cells[row * 11 + col] == 0)
      {
         return false;
      }
      else if((col + 1 >= 11 || this.cells[row * 11 + col + 1] != 9)
              && (col + 2 >= 11 || this.cells[row * 11 + col + 2] != 9)
              && (col - 2 < 0 || this.cells[row * 11 + col - 2] != 9)
              && (col - 1 < 0 || this.cells[row * 11 + col - 1] != 9)
              && (row + 1 >= 13 || this.cells[(row + 1) * 11 + col] != 9)
              && (row + 2 >= 13 || this.cells[(row + 2) * 11 + col] != 9)
              && (row - 2 < 0 || this.cells[(row - 2) * 11 + col] != 9)
              && (row - 1 < 0 || this.cells[(row - 1) * 11 + col] != 9))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Sets the cell and each of its four neighbours still holding 1. The > 0 tests mean neighbours
    * in row 0 or column 0 are never changed.
    */
   private void fillConnected(int row, int col, int value)
   {
      this.cells[row * 11 + col] = value;
      if(row - 1 > 0 && this.cells[(row - 1) * 11 + col] == 1)
      {
         this.cells[(row - 1) * 11 + col] = value;
      }

      if(row + 1 < 13 && this.cells[(row + 1) * 11 + col] == 1)
      {
         this.cells[(row + 1) * 11 + col] = value;
      }

      if(col - 1 > 0 && this.cells[row * 11 + col - 1] == 1)
      {
         this.cells[row * 11 + col - 1] = value;
      }

      if(col + 1 < 11 && this.cells[row * 11 + col + 1] == 1)
      {
         this.cells[row * 11 + col + 1] = value;
      }
   }

   /**
    * Sets the cell, plus the cell above and the two diagonal cells below where they hold 1; the
    * cell directly below is left alone.
    */
   private void fillConnectedSide(int row, int col, int value)
   {
      this.cells[row * 11 + col] = value;
      if(row - 1 > 0 && this.cells[(row - 1) * 11 + col] == 1)
      {
         this.cells[(row - 1) * 11 + col] = value;
      }

      if(row + 1 < 13)
      {
         if(col - 1 > 0 && this.cells[(row + 1) * 11 + col - 1] == 1)
         {
            this.cells[(row + 1) * 11 + col - 1] = value;
         }

         if(col + 1 < 11 && this.cells[(row + 1) * 11 + col + 1] == 1)
         {
            this.cells[(row + 1) * 11 + col + 1] = value;
         }
      }
   }

   /**
    * Places 15 to 22 blocks. Each search starts at a random index in 0–168, scans down to index 0
    * and then up from the start for a cell that is neither 0 nor 9 and passes isFree. If neither
    * scan finds one, all remaining blocks are skipped.
    */
   private void placeBlocks()
   {
      int maxBlocks = this.randomRange(0, 7) + 15;
      int blocksPlaced = 0;
      int bushCount = 0;

      while(true)
      {
         if(blocksPlaced < maxBlocks)
         {
            int index = this.randomRange(0, 168);
            int startIndex = index;

            // search downwards first, then upwards from the start position
            int row;
            for(row = index; row >= 0; --row)
            {
               if(this.cells[row] != 9 && this.cells[row] != 0)
               {
                  // index briefly holds the row number for isFree before taking the found cell
                  // index.
                  index = row / 11;
                  if(this.isFree(index, row - index * 11))
                  {
                     index = row;
                     break;
                  }
               }
            }

            if(row < 0)
            {
               for(row = startIndex; row < 169; ++row)
               {
                  if(this.cells[row] != 9 && this.cells[row] != 0)
                  {
                     int col = row / 11;
                     if(this.isFree(col, row - col * 11))
                     {
                        index = row;
                        break;
                     }
                  }
               }

               if(row >= 169)
               {
                  return;
               }
            }

            ++blocksPlaced;

            int blockKind;
            // Kind 20 is redrawn once four have been placed, so at most four cells get it.
            do
            {
               blockKind = this.pickWeightedType();
            }
            while(blockKind == 20 && bushCount > 3);

            if(blockKind == 20)
            {
               ++bushCount;
            }

            // A placed block is marked 9 and stores kind plus 1, from 1 to 21, as hit points.
            this.cells[index] = 9;
            this.hitPoints[index] = blockKind + 1;
            continue;
         }

         return;
      }
   }

   private void fillHorizontal(int row, int col, int value)
   {
      this.cells[row * 11 + col] = value;
      this.cells[row * 11 + col + 1] = value;
      this.cells[row * 11 + col + 2] = value;
   }

   /**
    * Writes upward from row, so row must be at least 2.
    */
   private void fillVertical(int row, int col, int value)
   {
      this.cells[row * 11 + col] = value;
      this.cells[(row - 1) * 11 + col] = value;
      this.cells[(row - 2) * 11 + col] = value;
   }

   /**
    * In each row, the rightmost filled cell becomes 2 with hit points 0; empty rows are left
    * unchanged.
    */
   public final void markEdgeCells()
   {
      for(int row = 0; row < 13; ++row)
      {
         for(int col = 10; col >= 0; --col)
         {
            if(this.cells[row * 11 + col] != 0)
            {
               this.cells[row * 11 + col] = 2;
               this.hitPoints[row * 11 + col] = 0;
               break;
            }
         }
      }
   }
}
