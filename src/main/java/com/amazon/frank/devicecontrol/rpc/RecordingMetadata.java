/*
 * Holds nine recording settings: two pad times, a channel id, rule id, rule type and rule
 * priority, a keepUntil value, a keepForever flag and an open map of extra entries. matches walks
 * the fields in declaration order and stops at the first difference. equals, hashCode and toString
 * visit the fields in the same order. The three strings and the map are optional and compare equal
 * when both are null. The longs, the int and the boolean are compared directly.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.Map;

public class RecordingMetadata
{
  public long startPadTime;
  
  public long endPadTime;
  
  public String channelId;
  
  public String ruleId;
  public String ruleType;
  public int rulePriority;
  public long keepUntil;
  public boolean keepForever;
  /**
   * Raw Map, so its key and value types are not fixed here. matches uses Map.equals, so two maps
   * are equal when they hold the same mappings, whatever their iteration order.
   */
  public Map extendedInfo;
  
  /**
   * A null argument returns false. Otherwise every field must agree, and each reference field
   * follows the rule that both null passes while exactly one null fails.
   */
  public boolean matches(RecordingMetadata o)
  {
    if (o == null) {
      return false;
    }
    
    if (this.startPadTime != o.startPadTime) {
      return false;
    }
    
    if (this.endPadTime != o.endPadTime) {
      return false;
    }
    
    // For strings, once both sides are non-null, String.equals decides, so "Ch1" and "ch1" do not
    // match.
    boolean this_present_channelId = this.channelId != null;
    boolean that_present_channelId = o.channelId != null;
    if ((this_present_channelId) || (that_present_channelId))
    {
      if ((!this_present_channelId) || (!that_present_channelId)) {
        return false;
      }
      if (!this.channelId.equals(o.channelId)) {
        return false;
      }
    }
    
    boolean this_present_ruleId = this.ruleId != null;
    boolean that_present_ruleId = o.ruleId != null;
    if ((this_present_ruleId) || (that_present_ruleId))
    {
      if ((!this_present_ruleId) || (!that_present_ruleId)) {
        return false;
      }
      if (!this.ruleId.equals(o.ruleId)) {
        return false;
      }
    }
    
    boolean this_present_ruleType = this.ruleType != null;
    boolean that_present_ruleType = o.ruleType != null;
    if ((this_present_ruleType) || (that_present_ruleType))
    {
      if ((!this_present_ruleType) || (!that_present_ruleType)) {
        return false;
      }
      if (!this.ruleType.equals(o.ruleType)) {
        return false;
      }
    }
    
    // Primitive fields have no absent state. For example, rulePriority 1 against 2 returns false
    // even when all other fields match.
    if (this.rulePriority != o.rulePriority) {
      return false;
    }
    
    if (this.keepUntil != o.keepUntil) {
      return false;
    }
    
    if (this.keepForever != o.keepForever) {
      return false;
    }
    
    // A null map and an empty map do not match, because exactly one side is null.
    boolean this_present_extendedInfo = this.extendedInfo != null;
    boolean that_present_extendedInfo = o.extendedInfo != null;
    if ((this_present_extendedInfo) || (that_present_extendedInfo))
    {
      if ((!this_present_extendedInfo) || (!that_present_extendedInfo)) {
        return false;
      }
      if (!this.extendedInfo.equals(o.extendedInfo)) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o == null) {
      return false;
    }
    if ((o instanceof RecordingMetadata)) {
      return matches((RecordingMetadata)o);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    HashCodeBuilder hcb = new HashCodeBuilder();
    // Each primitive field gets a constant true flag and each reference field gets its null test.
    // The builder therefore receives one flag per field, nine in all, and receives a value only
    // when the field is present.
    hcb.append(true);
    hcb.append(this.startPadTime);
    hcb.append(true);
    hcb.append(this.endPadTime);
    boolean present_channelId = this.channelId != null;
    hcb.append(present_channelId);
    if (present_channelId) {
      hcb.append(this.channelId);
    }
    boolean present_ruleId = this.ruleId != null;
    hcb.append(present_ruleId);
    if (present_ruleId) {
      hcb.append(this.ruleId);
    }
    boolean present_ruleType = this.ruleType != null;
    hcb.append(present_ruleType);
    if (present_ruleType) {
      hcb.append(this.ruleType);
    }
    hcb.append(true);
    hcb.append(this.rulePriority);
    hcb.append(true);
    hcb.append(this.keepUntil);
    hcb.append(true);
    hcb.append(this.keepForever);
    // A null map appends only false, while an empty map appends true and then the map, so the two
    // cases feed different sequences.
    boolean present_extendedInfo = this.extendedInfo != null;
    hcb.append(present_extendedInfo);
    if (present_extendedInfo) {
      hcb.append(this.extendedInfo);
    }
    return hcb.toHashCode();
  }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("RecordingMetadata(");
    
    sb.append("startPadTime:");
    sb.append(this.startPadTime);
    sb.append(", ");
    
    sb.append("endPadTime:");
    sb.append(this.endPadTime);
    sb.append(", ");
    
    sb.append("channelId:");
    if (this.channelId == null) {
      sb.append("null");
    } else {
      sb.append(this.channelId);
    }
    sb.append(", ");
    
    sb.append("ruleId:");
    if (this.ruleId == null) {
      sb.append("null");
    } else {
      sb.append(this.ruleId);
    }
    sb.append(", ");
    
    sb.append("ruleType:");
    if (this.ruleType == null) {
      sb.append("null");
    } else {
      sb.append(this.ruleType);
    }
    sb.append(", ");
    
    sb.append("rulePriority:");
    sb.append(this.rulePriority);
    sb.append(", ");
    
    sb.append("keepUntil:");
    sb.append(this.keepUntil);
    sb.append(", ");
    
    sb.append("keepForever:");
    sb.append(this.keepForever);
    // extendedInfo is printed only when it is set. With a null map the text ends right after
    // keepForever, with no trailing separator, e.g. "...keepForever:false)".
    if (this.extendedInfo != null)
    {
      sb.append(", ");
      sb.append("extendedInfo:");
      if (this.extendedInfo == null) {
        sb.append("null");
      } else {
        sb.append(this.extendedInfo);
      }
    }
    sb.append(")");
    
    return sb.toString();
  }
}
