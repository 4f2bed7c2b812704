# Create template of the database, read by SchemaGenerator (Server Manager: Create Database).
# Give the DBMS key (HSQL, PGSQL, ORACLE, DB2, FIREBIRD, MSSQL) and the XML data file (%DATA%).
# Tables and columns follow the Hibernate mappings in gran/model/*.hbm.xml. The foreign keys are
# added after the data, so rows that point at each other (user and prstatus, task and category)
# load in any order.
#
# Lines with # in column 0 that are no directive are comments. Statements end at ';'.

#ifdef %HSQL%
#define %VARCHAR% varchar
#define %INTEGER% integer
#define %DOUBLE% double
#define %TIMESTAMP% timestamp
#define %NOW% CURRENT_TIMESTAMP
#endif
#ifdef %PGSQL%
#define %VARCHAR% varchar
#define %INTEGER% integer
#define %DOUBLE% double precision
#define %TIMESTAMP% timestamp
#define %NOW% CURRENT_TIMESTAMP
#endif
#ifdef %ORACLE%
#define %VARCHAR% varchar2
#define %INTEGER% number(10)
#define %DOUBLE% double precision
#define %TIMESTAMP% date
#define %NOW% SYSDATE
#endif
#ifdef %DB2%
#define %VARCHAR% varchar
#define %INTEGER% integer
#define %DOUBLE% double
#define %TIMESTAMP% timestamp
#define %NOW% CURRENT TIMESTAMP
#endif
#ifdef %FIREBIRD%
#define %VARCHAR% varchar
#define %INTEGER% integer
#define %DOUBLE% double precision
#define %TIMESTAMP% timestamp
#define %NOW% CURRENT_TIMESTAMP
#endif
#ifdef %MSSQL%
#define %VARCHAR% varchar
#define %INTEGER% int
#define %DOUBLE% float
#define %TIMESTAMP% datetime
#define %NOW% GETDATE()
#endif

create table gr_workflow (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   primary key (id)
);
create table gr_status (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   isstart %INTEGER%,
   isfinish %INTEGER%,
   workflow_id %VARCHAR%(32),
   primary key (id)
);
create table gr_mstatus (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   isdefault %INTEGER%,
   workflow_id %VARCHAR%(32),
   primary key (id)
);
create table gr_transition (
   id %VARCHAR%(32) not null,
   start_id %VARCHAR%(32),
   finish_id %VARCHAR%(32),
   mstatus_id %VARCHAR%(32),
   primary key (id)
);
create table gr_priority (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   isdefault %INTEGER%,
   workflow_id %VARCHAR%(32),
   primary key (id)
);
create table gr_resolution (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   isdefault %INTEGER%,
   mstatus_id %VARCHAR%(32),
   primary key (id)
);
create table gr_emailtype (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   primary key (id)
);
create table gr_rtype (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   primary key (id)
);
create table gr_role (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   groupname %VARCHAR%(255),
   primary key (id)
);
create table gr_prstatus (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   user_id %VARCHAR%(32),
   primary key (id)
);
create table gr_rolestatus (
   id %VARCHAR%(32) not null,
   role_id %VARCHAR%(32),
   prstatus_id %VARCHAR%(32),
   primary key (id)
);
create table gr_mprstatus (
   id %VARCHAR%(32) not null,
   mprstatus_type %VARCHAR%(255),
   Mstatusid %VARCHAR%(32),
   prstatus_id %VARCHAR%(32),
   primary key (id)
);
create table gr_user (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   user_login %VARCHAR%(255),
   email %VARCHAR%(255),
   tel %VARCHAR%(255),
   smsmail %VARCHAR%(255),
   company %VARCHAR%(255),
   locale %VARCHAR%(255),
   timezone %VARCHAR%(255),
   service %VARCHAR%(255),
   user_password %VARCHAR%(255),
   childallowed %INTEGER%,
   active %INTEGER%,
   expiredate %TIMESTAMP%,
   lastvisited %TIMESTAMP%,
   manager_id %VARCHAR%(32),
   prstatus_id %VARCHAR%(32),
   emailtype_id %VARCHAR%(32),
   defaultproject_id %VARCHAR%(32),
   primary key (id)
);
create table gr_longtext (
   id %VARCHAR%(32) not null,
   longtext_order %INTEGER%,
   longtext_value %VARCHAR%(2000),
   reference_id %VARCHAR%(32),
   primary key (id)
);
create table gr_category (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   isproject %INTEGER%,
   workflow_id %VARCHAR%(32),
   task_id %VARCHAR%(32),
   primary key (id)
);
create table gr_catrelation (
   id %VARCHAR%(32) not null,
   category_id %VARCHAR%(32),
   child_id %VARCHAR%(32),
   primary key (id)
);
create table gr_cprstatus (
   id %VARCHAR%(32) not null,
   cprstatus_type %VARCHAR%(255),
   category_id %VARCHAR%(32),
   prstatus_id %VARCHAR%(32),
   primary key (id)
);
create table gr_task (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   shortname %VARCHAR%(255),
   description %VARCHAR%(2000),
   budget %DOUBLE%,
   abudget %DOUBLE%,
   deadline %TIMESTAMP%,
   submitdate %TIMESTAMP%,
   updatedate %TIMESTAMP%,
   closedate %TIMESTAMP%,
   task_number %VARCHAR%(255),
   parent_id %VARCHAR%(32),
   category_id %VARCHAR%(32),
   status_id %VARCHAR%(32),
   priority_id %VARCHAR%(32),
   resolution_id %VARCHAR%(32),
   handler_id %VARCHAR%(32),
   submitter_id %VARCHAR%(32),
   longtext_id %VARCHAR%(32),
   primary key (id)
);
create table gr_filter (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   description %VARCHAR%(255),
   active %INTEGER%,
   priv %INTEGER%,
   task_id %VARCHAR%(32),
   owner_id %VARCHAR%(32),
   primary key (id)
);
create table gr_fvalue (
   id %VARCHAR%(32) not null,
   fvalue_key %VARCHAR%(255),
   fvalue_value %VARCHAR%(2000),
   filter_id %VARCHAR%(32),
   primary key (id)
);
create table gr_pruser (
   id %VARCHAR%(32) not null,
   acl %INTEGER%,
   task_id %VARCHAR%(32),
   user_id %VARCHAR%(32),
   filter_id %VARCHAR%(32),
   primary key (id)
);
create table gr_message (
   id %VARCHAR%(32) not null,
   description %VARCHAR%(2000),
   message_time %TIMESTAMP%,
   hrs %DOUBLE%,
   deadline %TIMESTAMP%,
   budget %DOUBLE%,
   handler_id %VARCHAR%(32),
   Mstatusid %VARCHAR%(32),
   Priority_Id %VARCHAR%(32),
   Pruser_Id %VARCHAR%(32),
   longtext_id %VARCHAR%(32),
   resolution_id %VARCHAR%(32),
   primary key (id)
);
create table gr_subscriber (
   id %VARCHAR%(32) not null,
   startdate %TIMESTAMP%,
   stopdate %TIMESTAMP%,
   nextrun %TIMESTAMP%,
   subscriber_interval %INTEGER%,
   user_id %VARCHAR%(32),
   filter_id %VARCHAR%(32),
   task_id %VARCHAR%(32),
   primary key (id)
);
create table gr_notification (
   id %VARCHAR%(32) not null,
   user_id %VARCHAR%(32),
   filter_id %VARCHAR%(32),
   task_id %VARCHAR%(32),
   primary key (id)
);
create table gr_report (
   id %VARCHAR%(32) not null,
   name %VARCHAR%(255),
   priv %INTEGER%,
   params %VARCHAR%(2000),
   rtype_id %VARCHAR%(32),
   filter_id %VARCHAR%(32),
   task_id %VARCHAR%(32),
   owner_id %VARCHAR%(32),
   primary key (id)
);
create table gr_mailimport (
   id %VARCHAR%(32) not null,
   keywords %VARCHAR%(255),
   searchin %INTEGER%,
   category_id %VARCHAR%(32),
   task_id %VARCHAR%(32),
   primary key (id)
);
create table gr_udfsource (
   id %VARCHAR%(32) not null,
   task_id %VARCHAR%(32),
   user_id %VARCHAR%(32),
   workflow_id %VARCHAR%(32),
   primary key (id)
);
create table gr_udf (
   id %VARCHAR%(32) not null,
   caption %VARCHAR%(255),
   udf_order %INTEGER%,
   def %VARCHAR%(2000),
   required %INTEGER%,
   udf_type %INTEGER%,
   visible %INTEGER%,
   mail %INTEGER%,
   udfsource_id %VARCHAR%(32),
   formulalongtext_id %VARCHAR%(32),
   primary key (id)
);
create table gr_udflist (
   id %VARCHAR%(32) not null,
   val %VARCHAR%(255),
   udflist_order %INTEGER%,
   udf_id %VARCHAR%(32),
   primary key (id)
);
create table gr_udfval (
   id %VARCHAR%(32) not null,
   strval %VARCHAR%(2000),
   numval %DOUBLE%,
   dateval %TIMESTAMP%,
   udflist_id %VARCHAR%(32),
   udf_id %VARCHAR%(32),
   udfsource_id %VARCHAR%(32),
   primary key (id)
);

#parsexml %DATA%

alter table gr_status add constraint fk_status_workflow foreign key (workflow_id) references gr_workflow (id);
alter table gr_mstatus add constraint fk_mstatus_workflow foreign key (workflow_id) references gr_workflow (id);
alter table gr_transition add constraint fk_transition_start foreign key (start_id) references gr_status (id);
alter table gr_transition add constraint fk_transition_finish foreign key (finish_id) references gr_status (id);
alter table gr_transition add constraint fk_transition_mstatus foreign key (mstatus_id) references gr_mstatus (id);
alter table gr_priority add constraint fk_priority_workflow foreign key (workflow_id) references gr_workflow (id);
alter table gr_resolution add constraint fk_resolution_mstatus foreign key (mstatus_id) references gr_mstatus (id);
alter table gr_prstatus add constraint fk_prstatus_user foreign key (user_id) references gr_user (id);
alter table gr_rolestatus add constraint fk_rolestatus_role foreign key (role_id) references gr_role (id);
alter table gr_rolestatus add constraint fk_rolestatus_prstatus foreign key (prstatus_id) references gr_prstatus (id);
alter table gr_mprstatus add constraint fk_mprstatus_mstatus foreign key (Mstatusid) references gr_mstatus (id);
alter table gr_mprstatus add constraint fk_mprstatus_prstatus foreign key (prstatus_id) references gr_prstatus (id);
alter table gr_user add constraint fk_user_manager foreign key (manager_id) references gr_user (id);
alter table gr_user add constraint fk_user_prstatus foreign key (prstatus_id) references gr_prstatus (id);
alter table gr_user add constraint fk_user_emailtype foreign key (emailtype_id) references gr_emailtype (id);
alter table gr_user add constraint fk_user_defaultproject foreign key (defaultproject_id) references gr_task (id);
alter table gr_longtext add constraint fk_longtext_reference foreign key (reference_id) references gr_longtext (id);
alter table gr_category add constraint fk_category_workflow foreign key (workflow_id) references gr_workflow (id);
alter table gr_category add constraint fk_category_task foreign key (task_id) references gr_task (id);
alter table gr_catrelation add constraint fk_catrelation_category foreign key (category_id) references gr_category (id);
alter table gr_catrelation add constraint fk_catrelation_child foreign key (child_id) references gr_category (id);
alter table gr_cprstatus add constraint fk_cprstatus_category foreign key (category_id) references gr_category (id);
alter table gr_cprstatus add constraint fk_cprstatus_prstatus foreign key (prstatus_id) references gr_prstatus (id);
alter table gr_task add constraint fk_task_parent foreign key (parent_id) references gr_task (id);
alter table gr_task add constraint fk_task_category foreign key (category_id) references gr_category (id);
alter table gr_task add constraint fk_task_status foreign key (status_id) references gr_status (id);
alter table gr_task add constraint fk_task_priority foreign key (priority_id) references gr_priority (id);
alter table gr_task add constraint fk_task_resolution foreign key (resolution_id) references gr_resolution (id);
alter table gr_task add constraint fk_task_handler foreign key (handler_id) references gr_user (id);
alter table gr_task add constraint fk_task_submitter foreign key (submitter_id) references gr_user (id);
alter table gr_task add constraint fk_task_longtext foreign key (longtext_id) references gr_longtext (id);
alter table gr_filter add constraint fk_filter_task foreign key (task_id) references gr_task (id);
alter table gr_filter add constraint fk_filter_owner foreign key (owner_id) references gr_user (id);
alter table gr_fvalue add constraint fk_fvalue_filter foreign key (filter_id) references gr_filter (id);
alter table gr_pruser add constraint fk_pruser_task foreign key (task_id) references gr_task (id);
alter table gr_pruser add constraint fk_pruser_user foreign key (user_id) references gr_user (id);
alter table gr_pruser add constraint fk_pruser_filter foreign key (filter_id) references gr_filter (id);
alter table gr_message add constraint fk_message_handler foreign key (handler_id) references gr_user (id);
alter table gr_message add constraint fk_message_mstatus foreign key (Mstatusid) references gr_mstatus (id);
alter table gr_message add constraint fk_message_priority foreign key (Priority_Id) references gr_priority (id);
alter table gr_message add constraint fk_message_pruser foreign key (Pruser_Id) references gr_pruser (id);
alter table gr_message add constraint fk_message_longtext foreign key (longtext_id) references gr_longtext (id);
alter table gr_message add constraint fk_message_resolution foreign key (resolution_id) references gr_resolution (id);
alter table gr_subscriber add constraint fk_subscriber_user foreign key (user_id) references gr_user (id);
alter table gr_subscriber add constraint fk_subscriber_filter foreign key (filter_id) references gr_filter (id);
alter table gr_subscriber add constraint fk_subscriber_task foreign key (task_id) references gr_task (id);
alter table gr_notification add constraint fk_notification_user foreign key (user_id) references gr_user (id);
alter table gr_notification add constraint fk_notification_filter foreign key (filter_id) references gr_filter (id);
alter table gr_notification add constraint fk_notification_task foreign key (task_id) references gr_task (id);
alter table gr_report add constraint fk_report_rtype foreign key (rtype_id) references gr_rtype (id);
alter table gr_report add constraint fk_report_filter foreign key (filter_id) references gr_filter (id);
alter table gr_report add constraint fk_report_task foreign key (task_id) references gr_task (id);
alter table gr_report add constraint fk_report_owner foreign key (owner_id) references gr_user (id);
alter table gr_mailimport add constraint fk_mailimport_category foreign key (category_id) references gr_category (id);
alter table gr_mailimport add constraint fk_mailimport_task foreign key (task_id) references gr_task (id);
alter table gr_udfsource add constraint fk_udfsource_task foreign key (task_id) references gr_task (id);
alter table gr_udfsource add constraint fk_udfsource_user foreign key (user_id) references gr_user (id);
alter table gr_udfsource add constraint fk_udfsource_workflow foreign key (workflow_id) references gr_workflow (id);
alter table gr_udf add constraint fk_udf_udfsource foreign key (udfsource_id) references gr_udfsource (id);
alter table gr_udf add constraint fk_udf_formulalongtext foreign key (formulalongtext_id) references gr_longtext (id);
alter table gr_udflist add constraint fk_udflist_udf foreign key (udf_id) references gr_udf (id);
alter table gr_udfval add constraint fk_udfval_udflist foreign key (udflist_id) references gr_udflist (id);
alter table gr_udfval add constraint fk_udfval_udf foreign key (udf_id) references gr_udf (id);
alter table gr_udfval add constraint fk_udfval_udfsource foreign key (udfsource_id) references gr_udfsource (id);
