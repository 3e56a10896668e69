-- The default approval process template (SETTINGS_ID 0): the data that SanctionProcessTemplateAction.downloadFile
-- reads for the built-in "default" entry of the process template list. It is the export of a process made from a
-- route with the default template (a sanction route activity between start and end, with reapply, deny and regain).
-- The application never writes row 0; it creates the table on first start, so the seed creates it the same way.
-- Loading it again rewrites row 0's data (a database seeded before gets the template as shipped now).
CREATE TABLE IF NOT EXISTS TBL_SAC_PRC_TEMPLATE_SETTINGS (
  SETTINGS_ID bigint(20) NOT NULL,
  TEMPLATE_NAME varchar(300) NOT NULL,
  FILE_NAME varchar(300) NOT NULL,
  MEMO text DEFAULT NULL,
  TEMPLATE_DATA longtext NOT NULL,
  DEFAULT_FLAG int(11) NOT NULL,
  UPD_ACCOUNT bigint(20) NOT NULL,
  UPD_DATE varchar(19) NOT NULL,
  REG_ACCOUNT bigint(20) NOT NULL,
  REG_DATE varchar(19) NOT NULL,
  DEL_FLAG int(11) NOT NULL DEFAULT 0,
  PRIMARY KEY (SETTINGS_ID)
);
INSERT INTO TBL_SAC_PRC_TEMPLATE_SETTINGS
  (SETTINGS_ID, TEMPLATE_NAME, FILE_NAME, MEMO, TEMPLATE_DATA, DEFAULT_FLAG, UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE, DEL_FLAG)
VALUES (0, 'Default', 'default-template.xml', NULL, '<?xml version="1.0" encoding="UTF-8"?>
<java version="17.0.15" class="java.beans.XMLDecoder">
 <object class="java.util.LinkedHashMap">
  <void method="put">
   <string>process</string>
   <object class="java.util.LinkedHashMap">
    <void method="put">
     <string>id</string>
     <long>4</long>
    </void>
    <void method="put">
     <string>accountSetId</string>
     <long>13</long>
    </void>
    <void method="put">
     <string>activitySetId</string>
     <long>11</long>
    </void>
    <void method="put">
     <string>arrowSetId</string>
     <long>12</long>
    </void>
    <void method="put">
     <string>closeDate</string>
     <null/>
    </void>
    <void method="put">
     <string>memo</string>
     <null/>
    </void>
    <void method="put">
     <string>number</string>
     <int>14</int>
    </void>
    <void method="put">
     <string>openDate</string>
     <null/>
    </void>
    <void method="put">
     <string>openStatus</string>
     <string>CLOSED</string>
    </void>
    <void method="put">
     <string>optimisticLock</string>
     <int>0</int>
    </void>
    <void method="put">
     <string>pVarSetId</string>
     <long>2</long>
    </void>
    <void method="put">
     <string>phoneticTitle</string>
     <string>approval</string>
    </void>
    <void method="put">
     <string>regDate</string>
     <string>2026-12-17 04:27:28</string>
    </void>
    <void method="put">
     <string>regMid</string>
     <int>1000000</int>
    </void>
    <void method="put">
     <string>revision</string>
     <int>1</int>
    </void>
    <void method="put">
     <string>revisionStatus</string>
     <string>DRAFT</string>
    </void>
    <void method="put">
     <string>sendMail</string>
     <boolean>false</boolean>
    </void>
    <void method="put">
     <string>title</string>
     <string>Approval</string>
    </void>
    <void method="put">
     <string>updDate</string>
     <string>2026-12-17 04:27:28</string>
    </void>
    <void method="put">
     <string>updMid</string>
     <int>1000000</int>
    </void>
    <void method="put">
     <string>used</string>
     <boolean>false</boolean>
    </void>
    <void method="put">
     <string>binderInfo</string>
     <long>4</long>
    </void>
   </object>
  </void>
  <void method="put">
   <string>activityList</string>
   <object class="java.util.LinkedHashMap">
    <void method="put">
     <long>1</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>1</long>
      </void>
      <void method="put">
       <string>dataString</string>
       <null/>
      </void>
      <void method="put">
       <string>memo</string>
       <null/>
      </void>
      <void method="put">
       <string>title</string>
       <string>-</string>
      </void>
      <void method="put">
       <string>typeCode</string>
       <string>jp.co.fenritia.hibiki.workflow.instance.WfActivity_Start</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>11</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>11</long>
      </void>
      <void method="put">
       <string>dataString</string>
       <string>&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;
&lt;java version=&quot;17.0.15&quot; class=&quot;java.beans.XMLDecoder&quot;&gt;
 &lt;object class=&quot;java.util.HashMap&quot;&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;onStart&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;xml&lt;/string&gt;
     &lt;null/&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;onEnd&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;xml&lt;/string&gt;
     &lt;null/&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;skipWhenNoAccount&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;askedForCommenters&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;rowNumber&lt;/string&gt;
         &lt;int&gt;0&lt;/int&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;commenters&lt;/string&gt;
         &lt;object class=&quot;java.util.ArrayList&quot;/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
     &lt;/object&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;eventHandlersForButton&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;xml&lt;/string&gt;
         &lt;null/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;xml&lt;/string&gt;
         &lt;null/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
     &lt;/object&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;handleButtons&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;buttonName&lt;/string&gt;
         &lt;string&gt;Reapply&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;defaultDestination&lt;/string&gt;
         &lt;string&gt;APPLY&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;executingTypeCode&lt;/string&gt;
         &lt;string&gt;APPLY&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;buttonName&lt;/string&gt;
         &lt;string&gt;Cancel&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;defaultDestination&lt;/string&gt;
         &lt;string&gt;CANCEL&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;executingTypeCode&lt;/string&gt;
         &lt;string&gt;&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
     &lt;/object&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;skipTurndown&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;skipRegain&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;message&lt;/string&gt;
     &lt;null/&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;askedForComment&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;askedForCommentMail&lt;/string&gt;
     &lt;boolean&gt;true&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;comment&lt;/string&gt;
     &lt;boolean&gt;true&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;showSkipButton_turndown&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;showSkipButton_regain&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;participants&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;principalAccountList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;proxyRoleList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;proxyAccountList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;proxyItemList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;principalRoleList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;1&quot;&gt;
          &lt;void index=&quot;0&quot;&gt;
           &lt;string&gt;jp.co.fenritia.hibiki.workflow.role.ProcessStarter&lt;/string&gt;
          &lt;/void&gt;
         &lt;/array&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;principalItemList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
     &lt;/object&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;externalDocumentSettings&lt;/string&gt;
     &lt;null/&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;mustInputCheckSettings&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;/&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;layoutBlockSettings&lt;/string&gt;
     &lt;object class=&quot;java.util.HashMap&quot;/&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;defaultArrowKey&lt;/string&gt;
   &lt;null/&gt;
  &lt;/void&gt;
 &lt;/object&gt;
&lt;/java&gt;
</string>
      </void>
      <void method="put">
       <string>memo</string>
       <null/>
      </void>
      <void method="put">
       <string>title</string>
       <string>Reapply</string>
      </void>
      <void method="put">
       <string>typeCode</string>
       <string>jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>12</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>12</long>
      </void>
      <void method="put">
       <string>dataString</string>
       <string>&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;
&lt;java version=&quot;17.0.15&quot; class=&quot;java.beans.XMLDecoder&quot;&gt;
 &lt;object class=&quot;java.util.HashMap&quot;&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;onStart&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;xml&lt;/string&gt;
     &lt;null/&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;onEnd&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;xml&lt;/string&gt;
     &lt;null/&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;skipWhenNoAccount&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;askedForCommenters&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;rowNumber&lt;/string&gt;
         &lt;int&gt;0&lt;/int&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;commenters&lt;/string&gt;
         &lt;object class=&quot;java.util.ArrayList&quot;/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
     &lt;/object&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;eventHandlersForButton&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;xml&lt;/string&gt;
         &lt;null/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;xml&lt;/string&gt;
         &lt;null/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;xml&lt;/string&gt;
         &lt;null/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;xml&lt;/string&gt;
         &lt;string&gt;&amp;lt;?xml version=&amp;quot;1.0&amp;quot; encoding=&amp;quot;UTF-8&amp;quot; standalone=&amp;quot;no&amp;quot;?&amp;gt;&amp;lt;イベントハンドラ&amp;gt;&amp;lt;アクティビティ実施待機終了/&amp;gt;&amp;lt;/イベントハンドラ&amp;gt;&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;xml&lt;/string&gt;
         &lt;string&gt;&amp;lt;?xml version=&amp;quot;1.0&amp;quot; encoding=&amp;quot;UTF-8&amp;quot; standalone=&amp;quot;no&amp;quot;?&amp;gt;&amp;lt;イベントハンドラ&amp;gt;&amp;lt;アクティビティ実施待機終了/&amp;gt;&amp;lt;/イベントハンドラ&amp;gt;&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
     &lt;/object&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;handleButtons&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;buttonName&lt;/string&gt;
         &lt;string&gt;Approve&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;defaultDestination&lt;/string&gt;
         &lt;string&gt;APPROVE&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;executingTypeCode&lt;/string&gt;
         &lt;string&gt;APPROVE&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;buttonName&lt;/string&gt;
         &lt;string&gt;Confirm&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;defaultDestination&lt;/string&gt;
         &lt;string&gt;APPROVE&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;executingTypeCode&lt;/string&gt;
         &lt;string&gt;CONFIRM&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;buttonName&lt;/string&gt;
         &lt;string&gt;Sanction&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;defaultDestination&lt;/string&gt;
         &lt;string&gt;APPROVE&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;executingTypeCode&lt;/string&gt;
         &lt;string&gt;SANCTION&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;buttonName&lt;/string&gt;
         &lt;string&gt;Deny&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;defaultDestination&lt;/string&gt;
         &lt;string&gt;DENY&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;executingTypeCode&lt;/string&gt;
         &lt;string&gt;DENY&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;buttonName&lt;/string&gt;
         &lt;string&gt;Turndown&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;defaultDestination&lt;/string&gt;
         &lt;string&gt;TURNDOWN&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;executingTypeCode&lt;/string&gt;
         &lt;string&gt;TURNDOWN&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
     &lt;/object&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;skipTurndown&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;skipRegain&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;message&lt;/string&gt;
     &lt;null/&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;askedForComment&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;askedForCommentMail&lt;/string&gt;
     &lt;boolean&gt;true&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;comment&lt;/string&gt;
     &lt;boolean&gt;true&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;showSkipButton_turndown&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;showSkipButton_regain&lt;/string&gt;
     &lt;boolean&gt;false&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;participants&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;principalAccountList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;proxyRoleList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;proxyAccountList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;proxyItemList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;principalRoleList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;principalItemList&lt;/string&gt;
         &lt;array class=&quot;java.lang.String&quot; length=&quot;0&quot;/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
     &lt;/object&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;onStepEnd&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;xml&lt;/string&gt;
     &lt;null/&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;externalDocumentSettings&lt;/string&gt;
     &lt;null/&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;mustInputCheckSettings&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;/&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;layoutBlockSettings&lt;/string&gt;
     &lt;object class=&quot;java.util.HashMap&quot;/&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;defaultArrowKey&lt;/string&gt;
   &lt;null/&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;onStepStart&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;xml&lt;/string&gt;
     &lt;null/&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;buttonDisplays&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.LinkedHashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;stepTypes&lt;/string&gt;
         &lt;string&gt;0&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.LinkedHashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;stepTypes&lt;/string&gt;
         &lt;string&gt;1&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.LinkedHashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;stepTypes&lt;/string&gt;
         &lt;string&gt;2&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.LinkedHashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;stepTypes&lt;/string&gt;
         &lt;string&gt;0,2&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.LinkedHashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;stepTypes&lt;/string&gt;
         &lt;string&gt;0,2&lt;/string&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
     &lt;/object&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;routeId&lt;/string&gt;
     &lt;long&gt;1&lt;/long&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;regainEnablesAt&lt;/string&gt;
     &lt;int&gt;0&lt;/int&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;startWithSelectableGroup&lt;/string&gt;
     &lt;boolean&gt;true&lt;/boolean&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;conditionMappings&lt;/string&gt;
     &lt;object class=&quot;java.util.HashMap&quot;/&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;startAccountItem&lt;/string&gt;
     &lt;string&gt;-1&lt;/string&gt;
    &lt;/void&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;startDefaultGroupFlag&lt;/string&gt;
     &lt;int&gt;0&lt;/int&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
  &lt;void method=&quot;put&quot;&gt;
   &lt;string&gt;jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep&lt;/string&gt;
   &lt;object class=&quot;java.util.HashMap&quot;&gt;
    &lt;void method=&quot;put&quot;&gt;
     &lt;string&gt;stepDefs&lt;/string&gt;
     &lt;object class=&quot;java.util.ArrayList&quot;&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;pp&lt;/string&gt;
         &lt;object class=&quot;java.util.HashMap&quot;&gt;
          &lt;void method=&quot;put&quot;&gt;
           &lt;string&gt;principal&lt;/string&gt;
           &lt;string&gt;&lt;/string&gt;
          &lt;/void&gt;
          &lt;void method=&quot;put&quot;&gt;
           &lt;string&gt;proxy&lt;/string&gt;
           &lt;string&gt;&lt;/string&gt;
          &lt;/void&gt;
         &lt;/object&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;startRowNumber&lt;/string&gt;
         &lt;null/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;ppMap&lt;/string&gt;
         &lt;object class=&quot;java.util.LinkedHashMap&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;eventHandlersForButton&lt;/string&gt;
         &lt;object class=&quot;java.util.ArrayList&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;handleButtons&lt;/string&gt;
         &lt;object class=&quot;java.util.ArrayList&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;customData&lt;/string&gt;
         &lt;object class=&quot;java.util.HashMap&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;message&lt;/string&gt;
         &lt;string&gt;&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;externalDocumentSettings&lt;/string&gt;
         &lt;string&gt;&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;groupConsentType&lt;/string&gt;
         &lt;int&gt;0&lt;/int&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;askedForComment&lt;/string&gt;
         &lt;boolean&gt;false&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;askedForCommentMail&lt;/string&gt;
         &lt;boolean&gt;true&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;stepName&lt;/string&gt;
         &lt;string&gt;Team&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;useIndividualSetting&lt;/string&gt;
         &lt;boolean&gt;false&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;operationType&lt;/string&gt;
         &lt;int&gt;0&lt;/int&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;comment&lt;/string&gt;
         &lt;boolean&gt;true&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;id&lt;/string&gt;
         &lt;long&gt;3&lt;/long&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;startDate&lt;/string&gt;
         &lt;string&gt;&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;layoutBlockSettings&lt;/string&gt;
         &lt;object class=&quot;java.util.HashMap&quot;/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;pp&lt;/string&gt;
         &lt;object class=&quot;java.util.HashMap&quot;&gt;
          &lt;void method=&quot;put&quot;&gt;
           &lt;string&gt;principal&lt;/string&gt;
           &lt;string&gt;&lt;/string&gt;
          &lt;/void&gt;
          &lt;void method=&quot;put&quot;&gt;
           &lt;string&gt;proxy&lt;/string&gt;
           &lt;string&gt;&lt;/string&gt;
          &lt;/void&gt;
         &lt;/object&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;startRowNumber&lt;/string&gt;
         &lt;null/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;ppMap&lt;/string&gt;
         &lt;object class=&quot;java.util.LinkedHashMap&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;eventHandlersForButton&lt;/string&gt;
         &lt;object class=&quot;java.util.ArrayList&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;handleButtons&lt;/string&gt;
         &lt;object class=&quot;java.util.ArrayList&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;customData&lt;/string&gt;
         &lt;object class=&quot;java.util.HashMap&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;message&lt;/string&gt;
         &lt;string&gt;&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;externalDocumentSettings&lt;/string&gt;
         &lt;string&gt;&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;groupConsentType&lt;/string&gt;
         &lt;int&gt;0&lt;/int&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;askedForComment&lt;/string&gt;
         &lt;boolean&gt;false&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;askedForCommentMail&lt;/string&gt;
         &lt;boolean&gt;true&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;stepName&lt;/string&gt;
         &lt;string&gt;Division&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;useIndividualSetting&lt;/string&gt;
         &lt;boolean&gt;false&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;operationType&lt;/string&gt;
         &lt;int&gt;0&lt;/int&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;comment&lt;/string&gt;
         &lt;boolean&gt;true&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;id&lt;/string&gt;
         &lt;long&gt;2&lt;/long&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;startDate&lt;/string&gt;
         &lt;string&gt;&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;layoutBlockSettings&lt;/string&gt;
         &lt;object class=&quot;java.util.HashMap&quot;/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
      &lt;void method=&quot;add&quot;&gt;
       &lt;object class=&quot;java.util.HashMap&quot;&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;pp&lt;/string&gt;
         &lt;object class=&quot;java.util.HashMap&quot;&gt;
          &lt;void method=&quot;put&quot;&gt;
           &lt;string&gt;principal&lt;/string&gt;
           &lt;string&gt;&lt;/string&gt;
          &lt;/void&gt;
          &lt;void method=&quot;put&quot;&gt;
           &lt;string&gt;proxy&lt;/string&gt;
           &lt;string&gt;&lt;/string&gt;
          &lt;/void&gt;
         &lt;/object&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;startRowNumber&lt;/string&gt;
         &lt;null/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;ppMap&lt;/string&gt;
         &lt;object class=&quot;java.util.LinkedHashMap&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;eventHandlersForButton&lt;/string&gt;
         &lt;object class=&quot;java.util.ArrayList&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;handleButtons&lt;/string&gt;
         &lt;object class=&quot;java.util.ArrayList&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;customData&lt;/string&gt;
         &lt;object class=&quot;java.util.HashMap&quot;/&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;message&lt;/string&gt;
         &lt;string&gt;&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;externalDocumentSettings&lt;/string&gt;
         &lt;string&gt;&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;groupConsentType&lt;/string&gt;
         &lt;int&gt;0&lt;/int&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;askedForComment&lt;/string&gt;
         &lt;boolean&gt;false&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;askedForCommentMail&lt;/string&gt;
         &lt;boolean&gt;true&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;stepName&lt;/string&gt;
         &lt;string&gt;Company&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;useIndividualSetting&lt;/string&gt;
         &lt;boolean&gt;false&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;operationType&lt;/string&gt;
         &lt;int&gt;0&lt;/int&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;comment&lt;/string&gt;
         &lt;boolean&gt;true&lt;/boolean&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;id&lt;/string&gt;
         &lt;long&gt;1&lt;/long&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;startDate&lt;/string&gt;
         &lt;string&gt;&lt;/string&gt;
        &lt;/void&gt;
        &lt;void method=&quot;put&quot;&gt;
         &lt;string&gt;layoutBlockSettings&lt;/string&gt;
         &lt;object class=&quot;java.util.HashMap&quot;/&gt;
        &lt;/void&gt;
       &lt;/object&gt;
      &lt;/void&gt;
     &lt;/object&gt;
    &lt;/void&gt;
   &lt;/object&gt;
  &lt;/void&gt;
 &lt;/object&gt;
&lt;/java&gt;
</string>
      </void>
      <void method="put">
       <string>memo</string>
       <null/>
      </void>
      <void method="put">
       <string>title</string>
       <string>Approve</string>
      </void>
      <void method="put">
       <string>typeCode</string>
       <string>jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>13</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>13</long>
      </void>
      <void method="put">
       <string>dataString</string>
       <null/>
      </void>
      <void method="put">
       <string>memo</string>
       <null/>
      </void>
      <void method="put">
       <string>title</string>
       <string>Deny</string>
      </void>
      <void method="put">
       <string>typeCode</string>
       <string>jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleRobot</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>14</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>14</long>
      </void>
      <void method="put">
       <string>dataString</string>
       <null/>
      </void>
      <void method="put">
       <string>memo</string>
       <null/>
      </void>
      <void method="put">
       <string>title</string>
       <string>Regain</string>
      </void>
      <void method="put">
       <string>typeCode</string>
       <string>jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleRobot</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>2</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>2</long>
      </void>
      <void method="put">
       <string>dataString</string>
       <null/>
      </void>
      <void method="put">
       <string>memo</string>
       <null/>
      </void>
      <void method="put">
       <string>title</string>
       <string>-</string>
      </void>
      <void method="put">
       <string>typeCode</string>
       <string>jp.co.fenritia.hibiki.workflow.instance.WfActivity_End</string>
      </void>
     </object>
    </void>
   </object>
  </void>
  <void method="put">
   <string>arrowList</string>
   <object class="java.util.LinkedHashMap">
    <void method="put">
     <long>24</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>24</long>
      </void>
      <void method="put">
       <string>destination</string>
       <long>12</long>
      </void>
      <void method="put">
       <string>key</string>
       <string>APPLY</string>
      </void>
      <void method="put">
       <string>label</string>
       <string>Reapply</string>
      </void>
      <void method="put">
       <string>source</string>
       <long>11</long>
      </void>
     </object>
    </void>
    <void method="put">
     <long>20</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>20</long>
      </void>
      <void method="put">
       <string>destination</string>
       <long>12</long>
      </void>
      <void method="put">
       <string>key</string>
       <null/>
      </void>
      <void method="put">
       <string>label</string>
       <null/>
      </void>
      <void method="put">
       <string>source</string>
       <long>1</long>
      </void>
     </object>
    </void>
    <void method="put">
     <long>27</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>27</long>
      </void>
      <void method="put">
       <string>destination</string>
       <long>14</long>
      </void>
      <void method="put">
       <string>key</string>
       <string>REGAIN</string>
      </void>
      <void method="put">
       <string>label</string>
       <string>Regain</string>
      </void>
      <void method="put">
       <string>source</string>
       <long>12</long>
      </void>
     </object>
    </void>
    <void method="put">
     <long>25</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>25</long>
      </void>
      <void method="put">
       <string>destination</string>
       <long>11</long>
      </void>
      <void method="put">
       <string>key</string>
       <string>TOREAPPLY</string>
      </void>
      <void method="put">
       <string>label</string>
       <string>Regain</string>
      </void>
      <void method="put">
       <string>source</string>
       <long>14</long>
      </void>
     </object>
    </void>
    <void method="put">
     <long>26</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>26</long>
      </void>
      <void method="put">
       <string>destination</string>
       <long>11</long>
      </void>
      <void method="put">
       <string>key</string>
       <string>TURNDOWN</string>
      </void>
      <void method="put">
       <string>label</string>
       <string>Turndown</string>
      </void>
      <void method="put">
       <string>source</string>
       <long>12</long>
      </void>
     </object>
    </void>
    <void method="put">
     <long>19</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>19</long>
      </void>
      <void method="put">
       <string>destination</string>
       <long>13</long>
      </void>
      <void method="put">
       <string>key</string>
       <string>DENY</string>
      </void>
      <void method="put">
       <string>label</string>
       <string>Deny</string>
      </void>
      <void method="put">
       <string>source</string>
       <long>12</long>
      </void>
     </object>
    </void>
    <void method="put">
     <long>21</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>21</long>
      </void>
      <void method="put">
       <string>destination</string>
       <long>2</long>
      </void>
      <void method="put">
       <string>key</string>
       <string>CANCEL</string>
      </void>
      <void method="put">
       <string>label</string>
       <string>Cancel</string>
      </void>
      <void method="put">
       <string>source</string>
       <long>11</long>
      </void>
     </object>
    </void>
    <void method="put">
     <long>22</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>22</long>
      </void>
      <void method="put">
       <string>destination</string>
       <long>2</long>
      </void>
      <void method="put">
       <string>key</string>
       <null/>
      </void>
      <void method="put">
       <string>label</string>
       <null/>
      </void>
      <void method="put">
       <string>source</string>
       <long>13</long>
      </void>
     </object>
    </void>
    <void method="put">
     <long>23</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>23</long>
      </void>
      <void method="put">
       <string>destination</string>
       <long>2</long>
      </void>
      <void method="put">
       <string>key</string>
       <string>APPROVE</string>
      </void>
      <void method="put">
       <string>label</string>
       <string>Approve</string>
      </void>
      <void method="put">
       <string>source</string>
       <long>12</long>
      </void>
     </object>
    </void>
   </object>
  </void>
  <void method="put">
   <string>variableList</string>
   <object class="java.util.LinkedHashMap">
    <void method="put">
     <long>1</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>1</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>string01</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>string</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>2</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>2</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>string02</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>string</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>3</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>3</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>string03</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>string</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>4</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>4</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>string04</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>string</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>5</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>5</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>string05</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>string</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>6</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>6</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>string06</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>string</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>7</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>7</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>string07</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>string</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>8</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>8</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>string08</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>string</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>9</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>9</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>string09</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>string</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>10</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>10</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>string10</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>string</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>11</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>11</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>number01</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>number</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>12</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>12</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>number02</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>number</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>13</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>13</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>number03</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>number</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>14</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>14</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>number04</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>number</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>15</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>15</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>number05</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>number</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>16</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>16</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>number06</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>number</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>17</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>17</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>number07</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>number</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>18</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>18</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>number08</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>number</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>19</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>19</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>number09</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>number</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>20</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>20</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>number10</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>number</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>21</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>21</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>bool01</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>boolean</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>22</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>22</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>bool02</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>boolean</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>23</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>23</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>bool03</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>boolean</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>24</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>24</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>bool04</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>boolean</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>25</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>25</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>bool05</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>boolean</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>26</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>26</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>bool06</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>boolean</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>27</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>27</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>bool07</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>boolean</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>28</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>28</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>bool08</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>boolean</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>29</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>29</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>bool09</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>boolean</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>30</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>30</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>bool10</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>boolean</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>31</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>31</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>account01</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>account</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>32</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>32</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>account02</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>account</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>33</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>33</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>account03</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>account</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>34</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>34</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>account04</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>account</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>35</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>35</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>account05</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>account</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>36</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>36</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>account06</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>account</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>37</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>37</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>account07</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>account</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>38</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>38</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>account08</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>account</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>39</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>39</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>account09</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>account</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>40</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>40</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>account10</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>account</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>41</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>41</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>doc01</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>brd_doc</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>42</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>42</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>doc02</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>brd_doc</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>43</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>43</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>doc03</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>brd_doc</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>44</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>44</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>doc04</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>brd_doc</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>45</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>45</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>doc05</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>brd_doc</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>46</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>46</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>doc06</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>brd_doc</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>47</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>47</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>doc07</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>brd_doc</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>48</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>48</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>doc08</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>brd_doc</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>49</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>49</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>doc09</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>brd_doc</string>
      </void>
     </object>
    </void>
    <void method="put">
     <long>50</long>
     <object class="java.util.LinkedHashMap">
      <void method="put">
       <string>id</string>
       <long>50</long>
      </void>
      <void method="put">
       <string>comment</string>
       <null/>
      </void>
      <void method="put">
       <string>name</string>
       <string>doc10</string>
      </void>
      <void method="put">
       <string>type</string>
       <string>brd_doc</string>
      </void>
     </object>
    </void>
   </object>
  </void>
  <void method="put">
   <string>accounts</string>
   <object class="java.util.HashMap">
    <void method="put">
     <string>accountListMap</string>
     <object class="java.util.HashMap">
      <void method="put">
       <string>VIEWER</string>
       <string>1000000</string>
      </void>
      <void method="put">
       <string>STARTER</string>
       <string>1000000</string>
      </void>
      <void method="put">
       <string>ADMIN</string>
       <string>1000000</string>
      </void>
      <void method="put">
       <string>INSTANCE_EXTRA_VIEWER</string>
       <string>1000000</string>
      </void>
      <void method="put">
       <string>INSTANCE_ADMIN</string>
       <string>1000000</string>
      </void>
     </object>
    </void>
   </object>
  </void>
  <void method="put">
   <string>properties</string>
   <object class="java.util.HashMap"/>
  </void>
  <void method="put">
   <string>exporterVersion</string>
   <string>1</string>
  </void>
  <void method="put">
   <string>category</string>
   <long>0</long>
  </void>
 </object>
</java>
', 0, 1000000, '2026-01-01 00:00:00', 1000000, '2026-01-01 00:00:00', 0)
ON DUPLICATE KEY UPDATE TEMPLATE_DATA = VALUES(TEMPLATE_DATA);
