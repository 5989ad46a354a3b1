/*
 * Holds one shared list of brands for the app. The list always starts with an entry whose id is -1
 * and whose name is "全部品牌", and brands from server pages are appended after it. Callers get the
 * instance from getInstance, add pages through addBrands, and read back display names or map a
 * chosen name to its id.
 */
package com.dorrotix.mobile.brands;

import com.dorrotix.mobile.brands.model.BrandsListResponseModel;

import java.util.ArrayList;
import java.util.List;

public class BrandsManager {
    private static BrandsManager sBrandsManager = null;

    /**
     * The instance is created on the first call, and later calls return that same object, so the
     * brand tab and the filter bar read one list.
     */
    public static BrandsManager getInstance() {
        if (sBrandsManager == null) {
            sBrandsManager = new BrandsManager();
        }

        return sBrandsManager;
    }

    private List<BrandsListResponseModel.Brand> brandsList = new ArrayList<BrandsListResponseModel.Brand>();

    public BrandsManager() {
        super();

        initList();
    }
    
    private void initList() {
        BrandsListResponseModel.Brand brand = new BrandsListResponseModel.Brand();
        brand.brandId = -1;
        brand.brandName = "全部品牌"; 
        
        brandsList.add(brand);   
    }

    /**
     * With needClear true, used for the first page, the list is rebuilt as the -1 entry plus these
     * brands. Otherwise the brands are appended, and duplicates are kept.
     */
    public void addBrands(List<BrandsListResponseModel.Brand> brands, boolean needClear) {
        if (needClear) {
            brandsList.clear();
            initList();
        }
        brandsList.addAll(brands);
    }

    public void clear() {
        brandsList.clear();
    }

    public List<String> getAllBrandsNames() {
        List<String> ret = new ArrayList<String>();
        for (BrandsListResponseModel.Brand brand : brandsList) {
            ret.add(brand.brandName);
        }

        return ret;
    }

    /**
     * Returns the id of the first entry whose name matches. Both the "全部品牌" entry and a name with
     * no match give -1.
     */
    public int getBrandIdByName(String name) {
        for (BrandsListResponseModel.Brand brand : brandsList) {
            if (name.equals(brand.brandName)) {
                return brand.brandId;
            }
        }

        return -1;
    }
}
