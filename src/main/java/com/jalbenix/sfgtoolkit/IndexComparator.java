/*
 * Orders tokens by the first element of getIdx() and breaks ties on the second, so each array must
 * hold at least two elements.
 */
package com.jalbenix.sfgtoolkit;

import java.util.Comparator;

class IndexComparator implements Comparator<Token> {
  static IndexComparator Instance = new IndexComparator();
  
    @Override
    public int compare(Token o1, Token o2) {
      int[] o1i = o1.getIdx();
      int[] o2i = o2.getIdx();
      int zeroC = Integer.compare(o1i[0], o2i[0]);
      if (0 == zeroC) {
        return Integer.compare(o1i[1], o2i[1]);
      }
      return zeroC;
    }
  }
