/*
 * Immutable value tying a lex to a network, a semification and a list of features; equality and
 * hashing compare the features as sets, so their order and repeats are ignored.
 */
package com.jalbenix.sfgtoolkit.lex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class Lexification {
    public final String lex, network, semification;
    public final List<String> features;
    public Lexification(String lex, String network, String semification,
            List<String> features){
        this.lex = lex;
        this.network = network;
        this.semification = semification;
        // A null list becomes an empty one, and a given list is copied, so the caller's later
        // changes do not reach this object.
        if(null==features)
            this.features = new ArrayList<>(0);
        else
            this.features = new ArrayList<>(features);
    }
    
  public String toString(){
      return lex+"@"+semification+" in "+network+"("
          +features.stream().collect(Collectors.joining(","))+")";
  }
  
  @Override
  public boolean equals(Object obj){
      if(obj instanceof Lexification){
          Lexification lfn = (Lexification) obj;
          
          // For example features [a, b, a] and [b, a] compare equal, though toString prints each
          // as given.
          return Objects.equals(lex,lfn.lex)&&
                  Objects.equals(network,lfn.network)&&
                  Objects.equals(semification,lfn.semification)&&
                  Objects.equals(new HashSet<>(features),new HashSet<>(lfn.features));
      }
      return false;
  }
  
  @Override
  public int hashCode(){
      return Objects.hash(lex,network,semification,new HashSet<>(features));
  }
}
