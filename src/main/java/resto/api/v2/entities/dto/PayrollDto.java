/*
 * Turns a Payroll document into a flat object that Jackson serializes field by field, ignoring the
 * getters and setters. The constructor reads everything at once from the payroll: its id, the
 * bounds of its date interval, its department's id as a UUID, and its number, status and comment.
 * The setters let the fields be replaced afterwards, and the two date setters route their input
 * through DateUtils.copyDate.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentStatus;
import resto.back.employees.payroll.Payroll;
import resto.db.Guid;
import resto.utils.DateUtils;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PayrollDto
{
   /**
    * Filled from the payroll object itself via Guid.toUuidNullable, not from a separate id getter.
    */
   private UUID payrollId;
   private Date dateFrom;
   private Date dateTo;
   @NotNull
   private UUID department;
   @NotNull
   private String documentNumber;
   @NotNull
   private DocumentStatus status;
   private String comment;

   /**
    * Reads getDateInterval() twice, once for each bound, and expects the payroll's department to
    * be set, since it calls getId() on it directly.
    */
   public PayrollDto(@NotNull final Payroll payroll)
   {
      this.payrollId = Guid.toUuidNullable(payroll);
      this.dateFrom = payroll.getDateInterval().getDateFrom();
      this.dateTo = payroll.getDateInterval().getDateTo();
      // The department is stored only as its UUID, so a client gets the identifier, not the
      // department's own data.
      this.department = Guid.toUUID(payroll.getDepartment().getId());
      this.documentNumber = payroll.getDocumentNumber();
      this.status = payroll.getStatus();
      this.comment = payroll.getComment();
   }

   public UUID getPayrollId()
   {
      return payrollId;
   }

   public void setPayrollId(final UUID payrollId)
   {
      this.payrollId = payrollId;
   }

   @NotNull
   public Date getDateFrom()
   {
      return dateFrom;
   }

   public void setDateFrom(@NotNull final Date dateFrom)
   {
      // Unlike the constructor, which stores the interval's dates as returned, this setter stores
      // the result of DateUtils.copyDate.
      this.dateFrom = DateUtils.copyDate(dateFrom);
   }

   @NotNull
   public Date getDateTo()
   {
      return dateTo;
   }

   public void setDateTo(@NotNull final Date dateTo)
   {
      this.dateTo = DateUtils.copyDate(dateTo);
   }

   @NotNull
   public UUID getDepartment()
   {
      return department;
   }

   public void setDepartment(@NotNull final UUID department)
   {
      this.department = department;
   }

   @NotNull
   public String getDocumentNumber()
   {
      return documentNumber;
   }

   public void setDocumentNumber(@NotNull final String documentNumber)
   {
      this.documentNumber = documentNumber;
   }

   @NotNull
   public DocumentStatus getStatus()
   {
      return status;
   }

   public void setStatus(@NotNull final DocumentStatus status)
   {
      this.status = status;
   }

   public String getComment()
   {
      return comment;
   }

   public void setComment(final String comment)
   {
      this.comment = comment;
   }
}
