/*
 * Plain holder for featureList, serverVersion, forceUpgrade and minClientVersion, with value
 * equality and a string form; it defines no Thrift schemes of its own.
 */
package com.amazon.storm.lightning.services.v2;

import java.util.List;

public class LFeatureSupportInfo
{

  /**
   * Raw List; this class fixes no element type.
   */
  public List featureList;
  public int serverVersion;
  public boolean forceUpgrade;
  public int minClientVersion;

	@Override
	public boolean equals(Object that) {
	if (that == null)
	return false;
	if (that instanceof LFeatureSupportInfo)
	return this.equalsTo((LFeatureSupportInfo)that);
	return false;
	}

	/**
	 * featureList matches when it is null on both sides or equal by List.equals. The three
	 * primitive fields must match exactly.
	 */
	public boolean equalsTo(LFeatureSupportInfo that) {
		if (that == null)
			return false;

		boolean this_present_featureList = true && this.featureList != null;
		boolean that_present_featureList = true && that.featureList != null;
		if (this_present_featureList || that_present_featureList) {
			if (!(this_present_featureList && that_present_featureList))
				return false;
			if (!this.featureList.equals(that.featureList))
			    return false;
		}

		if (this.serverVersion != that.serverVersion)
			return false;

		if (this.forceUpgrade != that.forceUpgrade)
			return false;

		if (this.minClientVersion != that.minClientVersion)
			return false;

		return true;
	}

	/**
	 * The same for every instance, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		return 0;
	}
	
	@Override
	public String toString() {
		// Prints null for a missing featureList, otherwise the list's own toString.
		StringBuffer ret = new StringBuffer("LFeatureSupportInfo(");
		ret.append("featureList:");
		if (this.featureList == null) {
		ret.append("null");
		} else {
		ret.append(this.featureList);
		}
		ret.append(", ");

		ret.append("serverVersion:");
		ret.append(this.serverVersion);
		ret.append(", ");

		ret.append("forceUpgrade:");
		ret.append(this.forceUpgrade);
		ret.append(", ");

		ret.append("minClientVersion:");
		ret.append(this.minClientVersion);

		ret.append(")");
		return ret.toString();
	}

}
