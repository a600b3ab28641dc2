package com.ibm.terminal.tester.gui.dialog;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * Wrapper class used to represent a Host certificate.
 *
 */
public class HostCertificate
{
    /**
     * X509 certificate being represented.
     */
    X509Certificate certificate;
    
    /**
     * Human readable format of the certificate owner.
     */
    private String issuedTo;
    
    /**
     * Human readable format of the issuer of the certificate.
     */
    private String issuedBy;
    
    /**
     * Start date of the certificate validity range.
     */
    private Date validFrom;
    
    /**
     * End date of the certificate validity range.
     */
    private Date validTill;
    
    /**
     * Human readable format of the algorithm used to sign this certificate.
     */
    private String algorithmName;
    
    /**
     * Constructor.
     * 
     * @param c certificate.
     */
    public HostCertificate(Certificate c)
    {
        // Only an X509Certificate fills the fields. For any other type, including null, the
        // certificate and every derived field stay null.
        if(c instanceof X509Certificate)
        {
            this.certificate = (X509Certificate)c;
            // Issuer and subject are shown as the distinguished-name strings from getName(), not
            // split into their parts.
            setIssuedBy(this.certificate.getIssuerDN().getName());
            setIssuedTo(this.certificate.getSubjectDN().getName());
            setValidFrom(this.certificate.getNotBefore());
            setValidTill(this.certificate.getNotAfter());
            // Fields are filled once, here. Later changes through the setters are not checked
            // against the certificate.
            setAlgorithmName(this.certificate.getSigAlgName());
        }
    }
    
    /**
     * Get the X509 certificate being represented.
     * 
     * @return X509 certificate.
     */
    public Certificate getCertificate()
    {
        return certificate;
    }
    
    /**
     * Sets the X509 certificate being represented.
     * 
     * @param certificate X509 certificate.
     */
    public void setCertificate(Certificate certificate)
    {
        // A certificate that is not X509 fails this cast. The derived fields are not refreshed, so
        // they keep describing the certificate given to the constructor.
        this.certificate = (X509Certificate)certificate;
    }
    
    /**
     * Get the human readable format of the certificate owner.
     * 
     * @return Owner of the certificate.
     */
    public String getIssuedTo()
    {
        return issuedTo;
    }
    
    /**
     * Sets the human readable format of the certificate owner.
     * 
     * @param issuedTo Owner of the certificate.
     */
    public void setIssuedTo(String issuedTo)
    {
        this.issuedTo = issuedTo;
    }
    
    /**
     * Get the human readable format of the issuer of the certificate.
     * 
     * @return Issuer of the certificate.
     */
    public String getIssuedBy()
    {
        return issuedBy;
    }
    
    /**
     * Sets human readable format of the issuer of the certificate.
     * 
     * @param issuedBy Issuer of the certificate.
     */
    public void setIssuedBy(String issuedBy)
    {
        this.issuedBy = issuedBy;
    }
    
    /**
     * Get the start date of the certificate validity range in a human readable format.
     * 
     * @return Start date of the certificate.
     */
    public String getValidFrom()
    {
        // A new formatter is built on each call with the current default locale. The text follows
        // any locale change made after construction.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        return df.format(validFrom);
    }
    
    /**
     * Sets the start date of the certificate validity range.
     * 
     * @param validFrom Start date of the certificate.
     */
    public void setValidFrom(Date validFrom)
    {
        this.validFrom = validFrom;
    }
    
    /**
     * Get the end date of the certificate validity range in a human readable format.
     * 
     * @return End date of the certificate.
     */
    public String getValidTill()
    {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        return df.format(validTill);
    }
    
    /**
     * Sets the end date of the certificate validity range.
     * 
     * @param validTill End date of the certificate.
     */
    public void setValidTill(Date validTill)
    {
        this.validTill = validTill;
    }
    
    /**
     * Get the human readable format of the algorithm used to sign this certificate.
     * 
     * @return Algorithm name used to sign this certificate.
     */
    public String getAlgorithmName()
    {
        return algorithmName;
    }
    
    /**
     * Sets the human readable format of the algorithm used to sign this certificate.
     * 
     * @param algorithmName Algorithm name used to sign this certificate.
     */
    public void setAlgorithmName(String algorithmName)
    {
        this.algorithmName = algorithmName;
    }
    
    /**
     * Get the display representation of this certificate.
     */
    @Override
    public String toString()
    {
        // The display name falls back in order: subject name, then issuer name, then the
        // certificate's own toString(). An empty string counts as missing.
        String displayname = getIssuedTo();
        if (displayname == null || displayname.isEmpty())
        {
            displayname = getIssuedBy();
        }
        if (displayname == null || displayname.isEmpty())
        {
            displayname = certificate.toString();
        }
        return displayname;
    }
}
