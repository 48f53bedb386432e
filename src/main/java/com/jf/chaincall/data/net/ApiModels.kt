package com.jf.chaincall.data.net
