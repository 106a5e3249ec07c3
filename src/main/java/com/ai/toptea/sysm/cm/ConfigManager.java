package com.ai.toptea.sysm.cm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Serves the managed objects, their types, the MO dimensions and the configuration tree. All of
 * it is read from SYSM_RD_MO, SYSM_RD_ATTRIBUTE, SYSM_RD_METADATA and SYSM_RD_MO_DIMENSION by
 * init(), which can be called again to reload, and is held in memory.
 */
public class ConfigManager {

	private static Log logger = LogFactory.getLog(ConfigManager.class);

	private JdbcTemplate jdbcTemplate;

	private volatile Map<String, MetadataInfo> metadatas = new HashMap<String, MetadataInfo>();

	private volatile Map<String, MoInfo> mosById = new HashMap<String, MoInfo>();

	private volatile Map<String, MoInfo> mosByPath = new HashMap<String, MoInfo>();

	private volatile Map<String, MoInfo> mosByDn = new HashMap<String, MoInfo>();

	private volatile MoDimension[] moDimensions = new MoDimension[0];

	private volatile ConfigViewModel configViewModel = new ConfigViewModel();

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Loads (or reloads) everything from the database.
	 */
	public synchronized void init() {
		List<MetadataInfo> metaList = jdbcTemplate.query("select TYPE, CAPTION, EXTEND_TYPE from SYSM_RD_METADATA",
				(rs, i) -> new MetadataInfo(rs.getString("TYPE"), rs.getString("CAPTION"), rs.getString("EXTEND_TYPE")));
		Map<String, MetadataInfo> metas = new HashMap<String, MetadataInfo>();
		for (MetadataInfo meta : metaList) {
			metas.put(meta.getType(), meta);
		}
		for (MetadataInfo meta : metaList) {
			meta.extend = metas.get(meta.getInheritType());
		}

		List<MoDimension> dimensions = jdbcTemplate.query("select ID, ATTRIBUTES from SYSM_RD_MO_DIMENSION order by ORDER_NO",
				(rs, i) -> new MoDimension(rs.getString("ID"), rs.getString("ATTRIBUTES").split(";")));

		// Ordered by path, so an MO's owner comes before it.
		List<MoInfo> moList = jdbcTemplate.query("select ID, CAPTION, FULL_CAPTION, DN, PATH, TYPE, STATE, ENABLE, DESCRIPTION, CURRENT_STATE_RULE_ID from SYSM_RD_MO order by PATH",
				(rs, i) -> {
					MoInfo mo = new MoInfo();
					mo.id = rs.getString("ID");
					mo.caption = rs.getString("CAPTION");
					mo.fullCaption = rs.getString("FULL_CAPTION");
					mo.dn = rs.getString("DN");
					mo.dotPath = rs.getString("PATH");
					mo.type = metas.get(rs.getString("TYPE"));
					mo.typePath = rs.getString("TYPE") + "/" + mo.id;
					mo.state = rs.getString("STATE");
					mo.enable = rs.getInt("ENABLE") == 1;
					mo.description = rs.getString("DESCRIPTION");
					mo.currentStateRuleId = rs.getString("CURRENT_STATE_RULE_ID");
					return mo;
				});
		Map<String, MoInfo> byId = new HashMap<String, MoInfo>();
		Map<String, MoInfo> byPath = new HashMap<String, MoInfo>();
		Map<String, MoInfo> byDn = new HashMap<String, MoInfo>();
		for (MoInfo mo : moList) {
			byId.put(mo.id, mo);
			byPath.put(mo.dotPath, mo);
			if (mo.dn != null) {
				byDn.put(mo.dn, mo);
			}
		}

		List<String[]> attributes = jdbcTemplate.query("select MO_ID, NAME, VALUE from SYSM_RD_ATTRIBUTE",
				(rs, i) -> new String[] { rs.getString("MO_ID"), rs.getString("NAME"), rs.getString("VALUE") });
		for (String[] attribute : attributes) {
			MoInfo mo = byId.get(attribute[0]);
			if (mo != null) {
				mo.attributes.put(attribute[1], attribute[2]);
			}
		}

		ConfigViewModel model = new ConfigViewModel();
		for (MoInfo mo : moList) {
			// "1.2.3.4": the type node is "1.2.3" and the owner "1.2".
			int typeAt = mo.dotPath.lastIndexOf('.');
			int ownerAt = typeAt < 0 ? -1 : mo.dotPath.lastIndexOf('.', typeAt - 1);
			if (ownerAt > 0) {
				mo.owner = byPath.get(mo.dotPath.substring(0, ownerAt));
			}
			if (mo.owner != null) {
				mo.typePath = mo.owner.typePath + "/" + mo.typePath;
			}

			for (MoDimension dimension : dimensions) {
				String path = null;
				for (String attribute : dimension.getAttributes()) {
					String value = mo.getAttribute(attribute);
					if (value == null) {
						break;
					}
					path = path == null ? value : path + "/" + value;
				}
				if (path != null) {
					mo.dimensionPaths.put(dimension.getId(), path);
				}
			}

			ConfigTreeNode node = model.addNode(mo.dotPath);
			node.userObject = mo;
			node.caption = mo.caption;
			// A type node takes the type of the first MO below it.
			if (typeAt > 0 && mo.type != null) {
				ConfigTreeNode typeNode = model.addNode(mo.dotPath.substring(0, typeAt));
				if (typeNode.userObject == null) {
					typeNode.userObject = mo.type;
					typeNode.caption = mo.type.getCaption();
				}
			}
		}

		metadatas = metas;
		mosById = byId;
		mosByPath = byPath;
		mosByDn = byDn;
		moDimensions = dimensions.toArray(new MoDimension[dimensions.size()]);
		configViewModel = model;
		logger.info("加载配置: " + metas.size() + " 个类型, " + moList.size() + " 个对象, " + dimensions.size() + " 个维度");
	}

	/**
	 * The MO with the id, or else the MO at the dotted path; null if there is none.
	 */
	public MoInfo findMoById(String moId) {
		MoInfo mo = mosById.get(moId);
		return mo != null ? mo : mosByPath.get(moId);
	}

	/**
	 * The MO with the DN, null if there is none.
	 */
	public MoInfo findMoByDn(String dn) {
		return mosByDn.get(dn);
	}

	/**
	 * The type, null if it is not defined.
	 */
	public MetadataInfo findMetadataByType(String type) {
		return metadatas.get(type);
	}

	/**
	 * Whether type is baseType or extends it.
	 */
	public boolean isBaseType(String baseType, String type) {
		for (MetadataInfo meta = metadatas.get(type); meta != null; meta = meta.getExtend()) {
			if (meta.getType().equals(baseType)) {
				return true;
			}
		}
		return false;
	}

	public ConfigViewModel getConfigViewModel() {
		return configViewModel;
	}

	/**
	 * The captions from the top down to the MO (by id) or the node (by dotted path), each
	 * preceded by "/"; null if there is none.
	 */
	public String getNamingPathById(String id) {
		MoInfo mo = findMoById(id);
		return configViewModel.getNamingPath(mo != null ? mo.dotPath : id);
	}

	/**
	 * The dimensions in column order; empty if none is configured.
	 */
	public MoDimension[] getMoDimensions() {
		return moDimensions;
	}

	/**
	 * The position of the dimension in getMoDimensions(), -1 if it does not exist.
	 */
	public int getMoDimensionIndex(String dimensionId) {
		MoDimension[] dimensions = moDimensions;
		for (int i = 0; i < dimensions.length; i++) {
			if (dimensions[i].getId().equals(dimensionId)) {
				return i;
			}
		}
		return -1;
	}
}
