<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN" "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<!-- Help of the terminal tester, loaded by JavaTerminalHelp from the class path. -->
<helpset version="2.0">
  <title>Terminal Tester Help</title>
  <maps>
    <homeID>Introduction to the __FT_PRODUCT_NAME__ Extension for Terminal Based Applications</homeID>
    <mapref location="FTE/map.jhm"/>
  </maps>
  <view>
    <name>TOC</name>
    <label>Contents</label>
    <type>javax.help.TOCView</type>
    <data>FTE/toc.xml</data>
  </view>
</helpset>
