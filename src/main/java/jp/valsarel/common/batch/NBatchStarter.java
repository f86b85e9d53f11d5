/*
 * Starts the batch service. It prints a banner with the configured home and conf paths, loads
 * settings, and sets up the batch database and its tables. It then builds an NBatch, which loads
 * and queues schedules at once, and publishes it on the platform MBean server. Registration
 * happens only if no object already has that name, and any failure along the way is logged rather
 * than thrown.
 */
package jp.valsarel.common.batch;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import jp.valsarel.NyxConfigure;
import jp.valsarel.NyxException;
import jp.valsarel.common.batch.db.model.Batch;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.spec.NDao;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

/**
 * バッチ処理スタータ。<br/>
 */

public class NBatchStarter {
  private MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

  public void start() {
    try {
      System.out.println("============================================================");
      System.out.println("[ Nyx Batch version 0.6.4 ]");
      System.out.println("  Powered by Nyx Kernel ver 0.6.4");
      System.out.println("  Copyright (c) 2009 Example Software Powered by NyxKernel., All right reserved.");
      System.out.println("------------------------------------------------------------");
      System.out.println(" nyx.home : " + NyxConfigure.getNyxHome());
      System.out.println(" nyx.conf : " + NyxConfigure.getNyxConf());
      System.out.println("============================================================");
      NyxException.logger.info("Nyx Batch Starting..");

      // Loaded before the data source is set up because its kernel_log_verbose value sets the
      // NManagerFactory verbose flag, which NBatch later copies into every NTask.
      NyxSetting settingMgr = OnDemandLoadModelFactory.initCashedInstance(NyxSetting.class);

      initBatchDataSource(settingMgr);


      NBatch batch = new NBatch();
      // When the name is already taken, start returns without registering; registerMBean would
      // otherwise throw InstanceAlreadyExistsException.
      if (isRegisterMBean(batch)) {
        return;
      }
      registerMBean(batch);
    } catch (Throwable t) {
      NyxException.logger.error(t.getMessage(), t);
    }

  }

  private void initBatchDataSource(NyxSetting settingMgr) throws NyxException {
    try {
      // Driver and URL fall back to an embedded Derby database when the properties are absent;
      // user and password are read with no fallback value.
      String jdbcDriver = NyxConfigure.getProperty("nyx.batch.db.driver",
          "org.apache.derby.jdbc.EmbeddedDriver");
      String jdbcUrl = NyxConfigure.getProperty("nyx.batch.db.url",
          "jdbc:derby:nyxbatch;user=batch;password=batch;create=true");
      String jdbcUser = NyxConfigure.getProperty("nyx.batch.db.user");
      String jdbcPass = NyxConfigure.getProperty("nyx.batch.db.pass");

      String kernel_log_verbose = settingMgr.getSettingValue("kernel_log_verbose");
      // The flag changes only when the setting exists: "on" turns verbose on and any other value
      // turns it off.
      if (kernel_log_verbose != null) {
        NManagerFactory.setVerbose("on".equals(kernel_log_verbose));
      }

      String dataSourceName = NManagerFactory.getDataSourceName(Batch.class);
      ResourceBundle sql = null;
      // A Postgres driver gets the PostgreSQL SQL bundle; every other driver, not only Derby, gets
      // the Derby bundle.
      if (NDao.DBType.Postgres == NDao.DBType.newDBType(jdbcDriver)) {
        sql = PropertyResourceBundle.getBundle("jp.valsarel.common.batch.db.model.batch_sql_pg");
      } else {
        sql = PropertyResourceBundle.getBundle("jp.valsarel.common.batch.db.model.batch_sql_derby");
      }

      NManagerFactory factory = NManagerFactory.getInstance(dataSourceName);
      // Connection settings are applied to the Batch data source factory before initTables runs
      // with the chosen SQL bundle.
      factory.init(jdbcDriver, jdbcUrl, jdbcUser, jdbcPass);

      NManagerFactory.initTables(Batch.class, sql);

    } catch (IOException e) {
      // IOException is wrapped so callers see a single NyxException type.
      throw new NyxException(e);
    }
  }

  private boolean isRegisterMBean(Object mbean) throws MalformedObjectNameException, NullPointerException {
    Class<?> mbeanClass = mbean.getClass();
    // For NBatch this gives "jp.valsarel.common.batch:type=NBatch". registerMBean builds the same name,
    // and the two must stay in step.
    ObjectName objectName = new ObjectName(mbeanClass.getPackage()
        .getName()
        + ":type=" + mbeanClass.getSimpleName());
    return (mbeanServer.isRegistered(objectName));
  }

  private void registerMBean(Object mbean) throws MalformedObjectNameException, NullPointerException, InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
    Class<?> mbeanClass = mbean.getClass();
    ObjectName objectName = new ObjectName(mbeanClass.getPackage()
        .getName()
        + ":type=" + mbeanClass.getSimpleName());
    // Builds the same package-plus-simple-name ObjectName as isRegisterMBean; since NBatch
    // implements NBatchMBean, its schedule, cancel and purge operations become visible through
    // JMX.
    mbeanServer.registerMBean(mbean, objectName);
  }
}
