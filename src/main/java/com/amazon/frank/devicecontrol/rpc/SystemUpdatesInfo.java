/*
 * Collects a snapshot of system update state in public fields that callers set directly. Most
 * values are paired by name with an ActionStatus field that comes just before them. fieldsEqual
 * walks all thirteen fields in declaration order and returns false at the first difference,
 * treating a null on both sides as a match; equals passes any SystemUpdatesInfo argument to it.
 * hashCode visits the same fields in the same order, adding a presence flag before each value.
 * toString prints them all in that order for logs.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class SystemUpdatesInfo
{
  /**
   * The pairing between each status field and the value named after it exists only in the names.
   * No code here requires a status to be set when its value is set, or the other way round.
   */
  public  ActionStatus    roBuildVersionNameStatus;
  public  String          roBuildVersionName;
  public  ActionStatus    lastOSInstallationMillisStatus;
  /**
   * The long and boolean fields are primitives that default to 0 or false, so an unset value
   * cannot be told apart from a real zero or false.
   */
  public  long            lastOSInstallationMillis;
  public  ActionStatus    lastCheckedMillisStatus;
  public  long            lastCheckedMillis;
  public  ActionStatus    checkedForUpdatesStatus;
  /**
   * updateExists, manifestId and shouldForceInstall share the single status
   * checkedForUpdatesStatus above them, unlike the other values, which each have their own status.
   */
  public  boolean         updateExists;
  public  long            manifestId;
  public  boolean         shouldForceInstall;
  public  String          packageVersionFriendlyName;
  public  ActionStatus    getReasonsNotToInstallStatus;
  /**
   * This is a raw List, so nothing here checks what kind of entries it holds. Equality and
   * printing rely on the list's own methods.
   */
  public  List            reasonsNotToInstall;

  public SystemUpdatesInfo()
  {
  }


  ////////////////////////////////////////////////////////////////////////////
  // Equal and compare
  ////////////////////////////////////////////////////////////////////////////

  public boolean fieldsEqual(SystemUpdatesInfo other)
  {
    // The checks run in declaration order and return false at the first field that differs.
    // Changing the order changes only which field is tested first, never the result.
    if (other == null)
      return false;

    boolean roBuildVersionNameStatus_present = (this.roBuildVersionNameStatus != null);
    boolean other_roBuildVersionNameStatus_present = (other.roBuildVersionNameStatus != null);
    // Status enums are compared with equals, and a null on both sides is a match. For example,
    // null against a non-null status gives false, while null against null moves on to the next
    // field.
    if (roBuildVersionNameStatus_present || other_roBuildVersionNameStatus_present)
    {
      if (!  (roBuildVersionNameStatus_present && other_roBuildVersionNameStatus_present &&
              this.roBuildVersionNameStatus.equals(other.roBuildVersionNameStatus)) )
      {
        return false;
      }
    }

    boolean roBuildVersionName_present = (this.roBuildVersionName != null);
    boolean other_roBuildVersionName_present = (other.roBuildVersionName != null);
    if (roBuildVersionName_present || other_roBuildVersionName_present)
    {
      if (!  (roBuildVersionName_present && other_roBuildVersionName_present &&
              this.roBuildVersionName.equals(other.roBuildVersionName)) )
      {
        return false;
      }
    }

    boolean lastOSInstallationMillisStatus_present = (this.lastOSInstallationMillisStatus != null);
    boolean other_lastOSInstallationMillisStatus_present = (other.lastOSInstallationMillisStatus != null);
    if (lastOSInstallationMillisStatus_present || other_lastOSInstallationMillisStatus_present)
    {
      if (!  (lastOSInstallationMillisStatus_present && other_lastOSInstallationMillisStatus_present &&
              this.lastOSInstallationMillisStatus.equals(other.lastOSInstallationMillisStatus)) )
      {
        return false;
      }
    }

    // A millisecond value is compared with != even when both of its statuses are null, so two
    // snapshots with null statuses but different stored times are still unequal.
    if (this.lastOSInstallationMillis != other.lastOSInstallationMillis)
      return false;

    boolean lastCheckedMillisStatus_present = (this.lastCheckedMillisStatus != null);
    boolean other_lastCheckedMillisStatus_present = (other.lastCheckedMillisStatus != null);
    if (lastCheckedMillisStatus_present || other_lastCheckedMillisStatus_present)
    {
      if (!  (lastCheckedMillisStatus_present && other_lastCheckedMillisStatus_present &&
              this.lastCheckedMillisStatus.equals(other.lastCheckedMillisStatus)) )
      {
        return false;
      }
    }

    if (this.lastCheckedMillis != other.lastCheckedMillis)
      return false;

    boolean checkedForUpdatesStatus_present = (this.checkedForUpdatesStatus != null);
    boolean other_checkedForUpdatesStatus_present = (other.checkedForUpdatesStatus != null);
    if (checkedForUpdatesStatus_present || other_checkedForUpdatesStatus_present)
    {
      if (!  (checkedForUpdatesStatus_present && other_checkedForUpdatesStatus_present &&
              this.checkedForUpdatesStatus.equals(other.checkedForUpdatesStatus)) )
      {
        return false;
      }
    }

    // The three primitives under checkedForUpdatesStatus are compared one by one, so a change to
    // any one of them makes the snapshots unequal.
    if (this.updateExists != other.updateExists)
      return false;

    if (this.manifestId != other.manifestId)
      return false;

    if (this.shouldForceInstall != other.shouldForceInstall)
      return false;

    boolean packageVersionFriendlyName_present = (this.packageVersionFriendlyName != null);
    boolean other_packageVersionFriendlyName_present = (other.packageVersionFriendlyName != null);
    if (packageVersionFriendlyName_present || other_packageVersionFriendlyName_present)
    {
      if (!  (packageVersionFriendlyName_present && other_packageVersionFriendlyName_present &&
              this.packageVersionFriendlyName.equals(other.packageVersionFriendlyName)) )
      {
        return false;
      }
    }

    boolean getReasonsNotToInstallStatus_present = (this.getReasonsNotToInstallStatus != null);
    boolean other_getReasonsNotToInstallStatus_present = (other.getReasonsNotToInstallStatus != null);
    if (getReasonsNotToInstallStatus_present || other_getReasonsNotToInstallStatus_present)
    {
      if (!  (getReasonsNotToInstallStatus_present && other_getReasonsNotToInstallStatus_present &&
              this.getReasonsNotToInstallStatus.equals(other.getReasonsNotToInstallStatus)) )
      {
        return false;
      }
    }

    boolean reasonsNotToInstall_present = (this.reasonsNotToInstall != null);
    boolean other_reasonsNotToInstall_present = (other.reasonsNotToInstall != null);
    // Two non-null lists match only when List.equals holds, meaning the same size and equal
    // elements in the same order. Reordered reasons therefore make the snapshots unequal.
    if (reasonsNotToInstall_present || other_reasonsNotToInstall_present)
    {
      if (!  (reasonsNotToInstall_present && other_reasonsNotToInstall_present &&
              this.reasonsNotToInstall.equals(other.reasonsNotToInstall)) )
      {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == null)
      return false;

    if (o instanceof SystemUpdatesInfo)
      return this.fieldsEqual((SystemUpdatesInfo) o);
    else
      return false;
  }

  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();

    // For an enum status, the builder receives its getValue() number rather than the enum object,
    // and a null status adds only a false flag.
    boolean roBuildVersionNameStatus_present = (this.roBuildVersionNameStatus != null);
    builder.append(roBuildVersionNameStatus_present);
    if (roBuildVersionNameStatus_present)
      builder.append(this.roBuildVersionNameStatus.getValue());

    boolean roBuildVersionName_present = (this.roBuildVersionName != null);
    builder.append(roBuildVersionName_present);
    if (roBuildVersionName_present)
      builder.append(this.roBuildVersionName);

    boolean lastOSInstallationMillisStatus_present = (this.lastOSInstallationMillisStatus != null);
    builder.append(lastOSInstallationMillisStatus_present);
    if (lastOSInstallationMillisStatus_present)
      builder.append(this.lastOSInstallationMillisStatus.getValue());

    // Primitive flags are always true, so every primitive value is always hashed after its flag.
    boolean lastOSInstallationMillis_present = true;
    builder.append(lastOSInstallationMillis_present);
    if (lastOSInstallationMillis_present)
      builder.append(this.lastOSInstallationMillis);

    boolean lastCheckedMillisStatus_present = (this.lastCheckedMillisStatus != null);
    builder.append(lastCheckedMillisStatus_present);
    if (lastCheckedMillisStatus_present)
      builder.append(this.lastCheckedMillisStatus.getValue());

    boolean lastCheckedMillis_present = true;
    builder.append(lastCheckedMillis_present);
    if (lastCheckedMillis_present)
      builder.append(this.lastCheckedMillis);

    boolean checkedForUpdatesStatus_present = (this.checkedForUpdatesStatus != null);
    builder.append(checkedForUpdatesStatus_present);
    if (checkedForUpdatesStatus_present)
      builder.append(this.checkedForUpdatesStatus.getValue());

    boolean updateExists_present = true;
    builder.append(updateExists_present);
    if (updateExists_present)
      builder.append(this.updateExists);

    boolean manifestId_present = true;
    builder.append(manifestId_present);
    if (manifestId_present)
      builder.append(this.manifestId);

    boolean shouldForceInstall_present = true;
    builder.append(shouldForceInstall_present);
    if (shouldForceInstall_present)
      builder.append(this.shouldForceInstall);

    boolean packageVersionFriendlyName_present = (this.packageVersionFriendlyName != null);
    builder.append(packageVersionFriendlyName_present);
    if (packageVersionFriendlyName_present)
      builder.append(this.packageVersionFriendlyName);

    boolean getReasonsNotToInstallStatus_present = (this.getReasonsNotToInstallStatus != null);
    builder.append(getReasonsNotToInstallStatus_present);
    if (getReasonsNotToInstallStatus_present)
      builder.append(this.getReasonsNotToInstallStatus.getValue());

    // A null list adds just a false flag. A non-null list, even an empty one, adds a true flag and
    // then the list, so null and empty hash differently.
    boolean reasonsNotToInstall_present = (this.reasonsNotToInstall != null);
    builder.append(reasonsNotToInstall_present);
    if (reasonsNotToInstall_present)
      builder.append(this.reasonsNotToInstall);

    // Only fields that fieldsEqual also compares are fed in here, in the same order, so equal
    // snapshots feed the builder identical inputs.
    return builder.toHashCode();
  }


  ////////////////////////////////////////////////////////////////////////////
  // Debug/logging methods
  ////////////////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    
    // Produces text such as SystemUpdatesInfo(roBuildVersionNameStatus:null,
    // roBuildVersionName:null, …), writing every field in declaration order.
    result.append("SystemUpdatesInfo(");

    result.append("roBuildVersionNameStatus:");
    if (this.roBuildVersionNameStatus == null)
    {
      result.append("null");
    }
    else
    {
      // A non-null status prints through its own toString, which may differ from the getValue()
      // number used in hashCode.
      result.append(this.roBuildVersionNameStatus);
    }
    result.append(", ");

    result.append("roBuildVersionName:");
    if (this.roBuildVersionName == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.roBuildVersionName);
    }
    result.append(", ");

    result.append("lastOSInstallationMillisStatus:");
    if (this.lastOSInstallationMillisStatus == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.lastOSInstallationMillisStatus);
    }
    result.append(", ");

    result.append("lastOSInstallationMillis:");
    // The millisecond value is printed as a raw long, with no date formatting applied.
    result.append(this.lastOSInstallationMillis);
    result.append(", ");

    result.append("lastCheckedMillisStatus:");
    if (this.lastCheckedMillisStatus == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.lastCheckedMillisStatus);
    }
    result.append(", ");

    result.append("lastCheckedMillis:");
    result.append(this.lastCheckedMillis);
    result.append(", ");

    result.append("checkedForUpdatesStatus:");
    if (this.checkedForUpdatesStatus == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.checkedForUpdatesStatus);
    }
    result.append(", ");

    result.append("updateExists:");
    result.append(this.updateExists);
    result.append(", ");

    result.append("manifestId:");
    result.append(this.manifestId);
    result.append(", ");

    result.append("shouldForceInstall:");
    result.append(this.shouldForceInstall);
    result.append(", ");

    result.append("packageVersionFriendlyName:");
    if (this.packageVersionFriendlyName == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.packageVersionFriendlyName);
    }
    result.append(", ");

    result.append("getReasonsNotToInstallStatus:");
    if (this.getReasonsNotToInstallStatus == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.getReasonsNotToInstallStatus);
    }
    result.append(", ");

    result.append("reasonsNotToInstall:");
    // A null list prints as the word null, while an empty list prints as its own toString, so the
    // two cases stay distinguishable in logs.
    if (this.reasonsNotToInstall == null)
    {
      result.append("null");
    }
    else
    {
      result.append(this.reasonsNotToInstall);
    }

    // The last field has no trailing comma before the closing parenthesis.
    result.append(")");
    
    return result.toString();
  }
}
