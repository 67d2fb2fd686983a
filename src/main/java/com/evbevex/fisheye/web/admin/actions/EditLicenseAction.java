/*
 * Backs the admin page that edits the two stored license keys. init copies the configured
 * feLicense and cruLicense strings into the action, and doDefault uses them to pick the
 * cruEvalOnly view. On a submission, the setters receive trimmed keys, validate checks them, and
 * execute passes both strings to LicenseManager. The two key strings are the state carried between
 * these steps, and validate may overwrite either one with Disabled before execute stores it.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.atlassian.extras.api.ProductLicense;
import com.atlassian.extras.common.LicenseException;
import com.atlassian.fecru.license.LicenseManager;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.license.LicenseHolder;
import com.evbevex.fisheye.license.LicenseUtils;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.opensymphony.xwork.ActionSupport;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

public class EditLicenseAction extends ActionSupport {

    /**
     * Field names used for per-key errors in validate. They match the feLicense and cruLicense
     * bean properties, so each error attaches to that form field.
     */
    public static final String CRU_FIELD = "cruLicense";
    public static final String FE_FIELD = "feLicense";

    private String feLicenseString;
    private String cruLicenseString;

    @Resource
    private RootConfig rootConfig;
    @Resource
    private LicenseManager licenseManager;

    /**
     * Set only by doDefault and read by the page through isCruEvalOnly. It stays false for any
     * request that does not go through doDefault.
     */
    private boolean cruEvalOnly = false;

    @VisibleForTesting
    EditLicenseAction(RootConfig rootConfig, LicenseManager licenseManager) {
        this.rootConfig = rootConfig;
        this.licenseManager = licenseManager;
        init();
    }

    public EditLicenseAction() {
    }

    /**
     * Runs after injection, so rootConfig must already be set. A missing license section or an
     * unset key leaves the matching string null.
     */
    @PostConstruct
    public void init() {
        LicenseType licenseType = rootConfig.getConfig().getLicense();
        if (licenseType != null && licenseType.isSetFisheye()) {
            feLicenseString = licenseType.getFisheye();
        }
        if (licenseType != null && licenseType.isSetCrucible()) {
            cruLicenseString = licenseType.getCrucible();
        }
    }

    /**
     * cruEvalOnly is true only when both stored keys decode to licenses that have expiry dates and
     * the stored feLicense string is null or blank after trimming. A missing license, a missing
     * expiry date or a non-blank feLicense string gives false.
     */
    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        LicenseHolder holder = LicenseHolder.makeFishEyeCrucibleLicense(feLicenseString, cruLicenseString);
        ProductLicense crucibleLicense = holder.getCrucibleLicense();
        ProductLicense fisheyeLicense = holder.getFishEyeLicense();
        if (crucibleLicense == null || crucibleLicense.getExpiryDate() == null || fisheyeLicense == null || fisheyeLicense.getExpiryDate() == null) {
            cruEvalOnly = false;
        } else if (feLicenseString != null && !Strings.isNullOrEmpty(feLicenseString.trim())) {
            cruEvalOnly = false;
        } else {
            cruEvalOnly = true;
        }

        return super.doDefault();
    }

    // accessors for jsp

    public boolean isCruEvalOnly() {
        return cruEvalOnly;
    }

    public String getFeLicense() {
        return feLicenseString;
    }

    /**
     * Trims submitted keys so whitespace from the form is neither checked nor stored. A null value
     * stays null and is not turned into an empty string.
     */
    public void setFeLicense(String feLicense) {
        if (feLicense == null) {
            this.feLicenseString = null;
        } else {
            this.feLicenseString = feLicense.trim();
        }
    }

    public String getCruLicense() {
        return cruLicenseString;
    }

    /**
     * Same trimming and null rule as setFeLicense.
     */
    public void setCruLicense(String cruLicense) {
        if (cruLicense == null) {
            this.cruLicenseString = null;
        } else {
            this.cruLicenseString = cruLicense.trim();
        }
    }

    // action methods

    @Override
    public void validate() {
        // Each key gets at most one field error, from the first failing check in this order:
        // missing or undecodable, grace period ended, not valid for the current build. validate
        // only records errors and saves nothing.
        LicenseHolder holder = LicenseHolder.makeFishEyeCrucibleLicense(feLicenseString, cruLicenseString);
        // When both keys are disabled, one action error is reported and the per-key checks are
        // skipped.
        if (holder.isFishEyeDisabled() && holder.isCrucibleDisabled()) {
            addActionError("You must enter at least one license.");
            return;
        }

        // A disabled key is replaced by the literal string Disabled, so execute passes that string
        // to the license manager instead of the submitted value. The same happens for the cru key
        // below.
        if (holder.isFishEyeDisabled()) {
            // in this case someone has submitted CRU only
            feLicenseString = "Disabled";
        } else if (!holder.hasFishEye() || !holder.canDecodeFishEye()) {
            addFieldError(FE_FIELD, "The FishEye license key you have entered is invalid.");
        } else if (holder.isFishEyeGracePeriodExpired()) {
            addFieldError(FE_FIELD, terminatedLicenseMessage(holder.getFishEyeLicense().getGracePeriodEndDate()));
        } else if (!holder.isFishEyeValidForCurrentBuild()) {
            addFieldError(FE_FIELD, LicenseUtils.getInvalidBuildMessage(holder.getFishEyeLicense()));
        }

        if (holder.isCrucibleDisabled()) {
            // in this case someone has submitted FE only
            cruLicenseString = "Disabled";
        } else if (!holder.hasCrucible() || !holder.canDecodeCrucible()) {
            addFieldError(CRU_FIELD, "The Crucible license key you have entered is invalid.");
        } else if (holder.isCrucibleGracePeriodExpired()) {
            addFieldError(CRU_FIELD, terminatedLicenseMessage(holder.getCrucibleLicense().getGracePeriodEndDate()));
        } else if (!holder.isCrucibleValidForCurrentBuild()) {
            addFieldError(CRU_FIELD, LicenseUtils.getInvalidBuildMessage(holder.getCrucibleLicense()));
        }
    }

    @Override
    public String execute() throws Exception {
        try {
            // Stores both strings, including any Disabled value set by validate. On a
            // LicenseException the exception message goes only to the application log, and the
            // user gets a generic error and the form again.
            licenseManager.updateLicenses(feLicenseString, cruLicenseString);
            return SUCCESS;
        } catch (LicenseException e) {
            Logs.APP_LOG.warn("Failed to reload licenses: " + e.getMessage());
            addActionError("There was a problem updating your licenses. See log for details.");
            return INPUT;
        }
    }

    /**
     * expiredDate must not be null. The date prints as month name, two-digit day and four-digit
     * year in the default locale. The millisecond value passed to format is accepted because
     * DateFormat formats any Number as a date.
     */
    private String terminatedLicenseMessage(Date expiredDate) {
        SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy");
        return "The license key you have entered terminated on " + df.format(expiredDate.getTime()) + ". " +
                "Please enter a current license key.";
    }

}
