package com.valreVel.store;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of a store features file (see FeatureFetcher.parseFeature). mType: 0 in-app product,
 * 1 paid app (mPackageName), 2 subscription.
 */
public class Feature implements Serializable {
  private static final long serialVersionUID = 1L;

  public int mType;
  public String mPackageName;
  public String mPackageVersion;
  public String mShortDescription;
  public String mLongDescription;
  public String mProductId;
  public String mIcon;
  public String mName;
  public boolean mThirdParty;
  public int mIconId;
  public boolean mOnSale;
  public int mPercentOff;
  public double mPrice;
  public String mPriceReadable;
  public String mPriceOnSaleReadable;
  public String mDiscount;
  public List<String> mTextFeatures;
  public List<String> mScreenshots;
  public List<String> mGaCampaignUrls;
  public boolean mPurchased;
}
