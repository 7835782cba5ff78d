/*
 * Holds one completion suggestion: a numeric score and the tokens it consists of. Equality
 * compares the token lists and the exact score, and the hash is derived from both.
 */
package com.valtevik.positron.core;

import java.util.Collections;
import java.util.List;

import ro.sync.basic.util.Equaler;

public class Suggestion {
  /**
   * Shared instance with score 0 and an empty token list.
   */
  public static final Suggestion EMPTY = new Suggestion(0d, Collections.emptyList());
    private double score;
    private List<String> tokenList;
    
    /**
     * The suggestion constructor.
     * @param score Score assigned by the AI engine.
     * @param suggestion Suggestion word/segment.
     */
    public Suggestion(double score, List<String> suggestion) {
      super();
      this.score = score;
      this.tokenList = suggestion;
    }
    
    /**
     * Get the score assigned by the AI engine.
     * @return The score.
     */
    public double getScore() {
      return score;
    }
    
    /**
     * @return The suggestion word/segment. 
     */
    public List<String> getTokenList() {
      return tokenList;
    }

    @Override
    public String toString() {
    // Tokens are joined with single spaces, e.g. ["the", "cat"] gives "the cat".
    return String.join(" ", tokenList);
    }
    
    @Override
    public boolean equals(Object obj) {
      boolean equals;
      if(obj == null){
        equals = false;
      } else if(getClass() != obj.getClass()){
        equals = false;
      } else {
        Suggestion other = (Suggestion) obj;
        if(other == this){
          equals = true;
        } else {
          // The score is compared with ==, so it must match exactly.
          equals = Equaler.verifyEquals(tokenList, other.tokenList)
              && score == other.score;
        }
      }
      
      return equals;
    }
    
    @Override
    public int hashCode() {
      int hashModulo = 666013;
      int result;
      if(tokenList == null){
        // The score is truncated to an int first, so any score below 1 gives 0 here.
        result = (31 * (int) score) % hashModulo;
      } else {
        // Example: score 2.7 with a token-list hash of 10 gives 31 * 2 * 10 = 620, and 620 %
        // 666013 = 620.
        result = (31 * (int)score * tokenList.hashCode()) % hashModulo;
      }
      return result;
    }
  }
